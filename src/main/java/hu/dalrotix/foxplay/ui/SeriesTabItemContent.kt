/*
 * Renders one series grid cell by index. It starts a Hungarian title load for the item, turns its
 * stored watch position into a progress fraction, and draws a poster card that opens the series
 * detail screen on click. Only the cell matching the first search result gets the grid's focus
 * requester.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import hu.dalrotix.foxplay.data.SeriesItem

internal class SeriesTabItemContent(private val items: List<SeriesItem>, private val vm: AppViewModel, private val searched: List<SeriesItem>, private val gridFocus: FocusRequester, private val onOpen: (Screen) -> Unit) {
    @Composable operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item id, so the load reruns only when the cell shows a different series.
        LaunchedEffect(item.id) { vm.loadHuTitleSeries(item) }
        // The pair holds watched and total time. For example, 90000 of 1800000 gives 0.05, while a
        // zero total or at most 60000 watched gives 0.
        val position = vm.watchPositions["s:${item.id}"]
        // Progress is only shown once more than a minute has been watched
        val progress = position?.takeIf { it.second > 0L && it.first > 60000L }?.let { it.first.toFloat() / it.second }
                ?: 0f
        PosterCard(vm.displayTitleSeries(item), vm.displayCoverSeries(item),
            if (item.id == searched.firstOrNull()?.id) Modifier.focusRequester(gridFocus) else Modifier,
            progress) { onOpen(Screen.SeriesDetail(item)) }
    }
}
