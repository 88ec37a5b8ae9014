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
        val it = items[index]
        // Keyed on id, so the title load restarts only when this slot shows another item.
        LaunchedEffect(it.id) { vm.loadHuTitleVod(it) }
        // first is watched time and second the total, in the same unit. 90_000 of 180_000 gives
        // 0.5.
        val rp = vm.watchPositions["v:${it.id}"]
        PosterCard(
            title = vm.displayTitleVod(it),
            url = vm.displayIconVod(it),
            modifier = if (it.id == searched.firstOrNull()?.id) Modifier.focusRequester(gridFocus) else Modifier,
            // Progress is only shown once more than a minute has been watched
            progress = if (rp != null && rp.second > 0 && rp.first > 60_000L) rp.first / rp.second.toFloat() else 0f,
        ) { onOpen(Screen.VodDetail(it)) }
    }
}
