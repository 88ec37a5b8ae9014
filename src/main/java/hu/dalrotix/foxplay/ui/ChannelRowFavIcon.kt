/*
 * Draws the favourite star for a channel row, filled when isFav is true and outlined otherwise.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import hu.dalrotix.foxplay.R

internal class ChannelRowFavIcon(
    private val isFav: Boolean,
    private val favSelected: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (isFav) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = stringResource(R.string.favorite_toggle),
            tint = if (favSelected || isFav) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
