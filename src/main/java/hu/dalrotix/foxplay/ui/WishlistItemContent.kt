/*
 * Renders one wishlist entry, picked by position from the view model's wishes, as a horizontal row
 * of a status icon, the title and, for finished entries, a trailing label. The completion flag
 * alone drives the icon, its tint, the title color and whether the label appears, so all four
 * always agree.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import hu.dalrotix.foxplay.R

/**
 * One row of the wishlist. Done wishes get a check mark and a "done" label.
 */
class WishlistItemContent(private val vm: AppViewModel) {
    /**
     * The index goes straight to vm.wishes, so it must point at an existing wish.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
                    // Destructuring takes the second and third components as title and completion
                    // flag and skips the first.
                    val (_, title, completed) = vm.wishes[index]
                    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically) {
                        // With a null content description the icon is decorative, so screen
                        // readers learn the state only from the texts.
                        Icon(
                            if (completed) Icons.Filled.Check else Icons.Filled.HourglassEmpty,
                            null,
                            tint = if (completed) MaterialTheme.colorScheme.primary
                                   else MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(20.dp),
                        )
                        Spacer(Modifier.width(12.dp))
                        // Completed titles use the muted onSurfaceVariant color, so finished
                        // wishes recede while open ones keep full contrast.
                        Text(title,
                            color = if (completed) MaterialTheme.colorScheme.onSurfaceVariant
                                    else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyLarge)
                        // The spacer and label are added together, so an open wish ends right
                        // after its title with no trailing gap.
                        if (completed) {
                            Spacer(Modifier.width(10.dp))
                            Text(stringResource(R.string.wish_done),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium)
                        }
                    }
    }
}
