/*
 * Draws the swap icon for a channel row's move option, in the primary colour when moveSelected is
 * true.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

internal class ChannelRowMoveIcon(
    private val moveSelected: Boolean,
) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.SwapVert,
            contentDescription = null,
            tint = if (moveSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
