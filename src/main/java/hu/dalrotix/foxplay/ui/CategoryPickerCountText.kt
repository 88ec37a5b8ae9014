/*
 * Shows a category's count text in small body type and the on-surface-variant colour, as the
 * trailing content of a picker row.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CategoryPickerCountText(
    private val countText: String,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = countText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
