/*
 * Draws one continue-watching series poster and opens the series detail screen when clicked.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import hu.dalrotix.foxplay.data.SeriesItem

/** Folytatás-rail sorozat kártya — haladásjelzővel (csak 1 perc megnézett rész felett). */
@Composable
fun LazyItemScope.RecentSeriesItem(index: Int, recentSeries: List<SeriesItem>, vm: AppViewModel, onOpen: (Screen) -> Unit) {
    val s = recentSeries[index]
    // Keyed on s.id, so the load runs once per series shown in this slot.
    LaunchedEffect(s.id) { RecentSeriesLoad(vm, s)() }
    val pos = vm.watchPositions["s:${s.id}"]
    val seriesTitle = vm.displayTitleSeries(s)
    val seriesCover = vm.displayCoverSeries(s)
    // The progress is first divided by second of the stored pair, shown only when second is
    // positive and first exceeds 60 000; for example 90 000 of 1 800 000 gives 0.05, while 50 000
    // gives 0.
    PosterCard(seriesTitle, seriesCover, progress = if (pos != null && pos.second > 0L && pos.first > 60_000L) pos.first / pos.second.toFloat() else 0f) {
        onOpen(Screen.SeriesDetail(s))
    }
}
