/*
 * Renders one recently watched VodItem as a PosterCard, starting its title load keyed on the item
 * id and opening its detail screen on click.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import hu.dalrotix.foxplay.data.VodItem

internal class RecentVodItem(
    private val recentVod: List<VodItem>,
    private val vm: AppViewModel,
    private val onOpen: (Screen) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val item = recentVod[i]
        LaunchedEffect(item.id) { vm.loadHuTitleVod(item) }
        // This uses the same v: key that the continue-watching row reads.
        val pos = vm.watchPositions["v:${item.id}"]
        val cTitle = vm.displayTitleVod(item)
        val cCover = vm.displayIconVod(item)
        // progress is shown only once more than a minute has been watched
        val prog = if (pos != null && pos.second > 0 && pos.first > 60_000L)
            pos.first.toFloat() / pos.second else 0f
        PosterCard(
            title = cTitle,
            url = cCover,
            progress = prog,
            onClick  = remember(onOpen, item) { { onOpen(Screen.VodDetail(item)) } }
        )
    }
}
