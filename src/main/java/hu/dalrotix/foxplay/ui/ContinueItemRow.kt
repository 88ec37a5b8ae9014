/*
 * Renders one entry of a mixed continue-watching list as a poster card, branching on whether the
 * entry is a VodItem or a SeriesItem. Each branch starts a title load keyed on the item id, reads
 * the saved position from vm.watchPositions under a prefixed key, and opens the matching detail
 * screen on click.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import hu.dalrotix.foxplay.data.SeriesItem
import hu.dalrotix.foxplay.data.VodItem

internal class ContinueItemRow(
    private val continueItems: List<Any>,
    private val vm: AppViewModel,
    private val onOpen: (Screen) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        // The when has no else branch, so an entry of any other type draws nothing for that index.
        when (val item = continueItems[i]) {
                    is VodItem -> {
                        LaunchedEffect(item.id) { vm.loadHuTitleVod(item) }
                        // The v: and s: prefixes keep a VOD item and a series that share an id in
                        // separate map entries.
                        val pos = vm.watchPositions["v:${item.id}"]
                        val cTitle = vm.displayTitleVod(item)
                        val cCover = vm.displayIconVod(item)
                        // The fraction is first divided by second; a missing entry or a second of
                        // 0 gives 0f, and (30, 120) gives 0.25.
                        val prog   = if (pos != null && pos.second > 0) pos.first.toFloat() / pos.second else 0f
                        PosterCard(
                            title = cTitle,
                            url = cCover,
                            progress = prog,
                            onClick  = remember(onOpen, item) { { onOpen(Screen.VodDetail(item)) } }
                        )
                    }
                    is SeriesItem -> {
                        LaunchedEffect(item.id) { vm.loadHuTitleSeries(item) }
                        val pos = vm.watchPositions["s:${item.id}"]
                        val cTitle = vm.displayTitleSeries(item)
                        val cCover = vm.displayCoverSeries(item)
                        val prog   = if (pos != null && pos.second > 0) pos.first.toFloat() / pos.second else 0f
                        PosterCard(
                            title = cTitle,
                            url = cCover,
                            progress = prog,
                            onClick  = remember(onOpen, item) { { onOpen(Screen.SeriesDetail(item)) } }
                        )
                    }
                }
    }
}
