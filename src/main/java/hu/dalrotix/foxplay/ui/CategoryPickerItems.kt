/*
 * Renders the category picker row at one list index from entries, showing the name with its count
 * text and passing the row's first triple element to onSelect on click.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

internal class CategoryPickerItems(
    private val entries: List<Triple<String, String, String>>,
    private val firstFocus: FocusRequester,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (cat, catName, countText) = entries[index]

        // Only index 0 gets firstFocus, so a focus request on that requester lands on the top row.
        val focusMod = if (index == 0) {
            Modifier.focusRequester(firstFocus)
        } else {
            Modifier
        }

        TvListItem(
            label = catName,
            modifier = focusMod,
            trailing = { CategoryPickerCountText(countText = countText)() },
            onClick = remember(onSelect, cat) { { onSelect(cat) } },
        )
    }
}
