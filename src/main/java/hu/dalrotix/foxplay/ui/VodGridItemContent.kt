/*
 * Draws one lazy-grid cell for the item at index. It starts vm.loadHuTitleVod when the item id
 * first appears or changes, and shows a PosterCard with the view model's title, icon and watch
 * progress. Only the card matching searched's first item gets gridFocus, and a click opens that
 * item's VodDetail screen.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import hu.dalrotix.foxplay.data.VodItem

internal class VodGridItemContent(
    private val items: List<VodItem>,
    private val vm: AppViewModel,
    private val searched: List<VodItem>,
    private val gridFocus: FocusRequester,
    private val onOpen: (Screen) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        LaunchedEffect(item.id) { vm.loadHuTitleVod(item) }
        // For example, a stored pair of 90000 and 360000 gives a progress of 0.25, while a zero
        // second value yields 0f.
        val pos = vm.watchPositions["v:${item.id}"]
        PosterCard(
            title = vm.displayTitleVod(item),
            url = vm.displayIconVod(item),
            modifier = if (item.id == searched.firstOrNull()?.id) Modifier.focusRequester(gridFocus) else Modifier,
            // Progress is only shown once more than a minute has been watched
            progress = if (pos != null && pos.second > 0 && pos.first > 60_000L) pos.first / pos.second.toFloat() else 0f,
        ) { onOpen(Screen.VodDetail(item)) }
    }
}
