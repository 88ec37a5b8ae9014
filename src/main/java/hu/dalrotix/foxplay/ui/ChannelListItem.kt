/*
 * Renders one row of the live channel list. If the channel's name is recognized as a separator,
 * the row becomes a section header and returns early. Otherwise it loads the channel's current EPG
 * and logo, then draws a ChannelRow wired to shared state: the editing id lives in editingIdState,
 * the moving id in vm.movingChannelId, and moves are applied through vm.moveChannel using the ids
 * of the searched list.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import hu.dalrotix.foxplay.data.Channel

/** Csatornalista sor — section header vagy csatornasor (kedvenc, szerkesztés, mozgatás). */
@Composable
fun LazyItemScope.ChannelListItem(
    index: Int,
    searched: List<Channel>,
    vm: AppViewModel,
    selectedCatModel: AppViewModel,
    orderedAll: List<Channel>,
    movingId: String?,
    editingIdState: MutableState<String?>,
    entryIdx: Int,
    entryFocus: FocusRequester,
    onOpen: (Screen) -> Unit,
) {
    val ch = searched[index]
    // A non-null separator key means this entry is a header, and the early return keeps header
    // rows from starting any EPG or logo loading.
    separatorLabel(ch.name)?.let { sepKey ->
        SectionHeader(sectionDisplayLabel(sepKey))
        return
    }
    // Keyed on ch.id, so the loads rerun only when this slot shows a different channel, not on
    // each recomposition.
    LaunchedEffect(ch.id) {
        vm.loadNowEpg(ch); vm.loadChannelLogo(ch)
    }
    val logo = vm.displayLogo(ch)
    val nowEpg = vm.nowEpg[ch.id]
    // Only the row at entryIdx gets entryFocus, so the caller can move focus into the list at that
    // position.
    val entryMod = if (index == entryIdx) Modifier.focusRequester(entryFocus) else Modifier
    // In the recent and favorites categories, playback pages through orderedAll rather than
    // searched, so the index is looked up there; if the id is absent (index -1), no player opens.
    ChannelRow(
        ch = ch,
        logo = logo,
        nowEpg = nowEpg,
        modifier = entryMod,
        isFav = ch.id in vm.favorites,
        isMoving = movingId == ch.id,
        isEditing = liveTabEditingId(editingIdState) == ch.id,
        onPlay = {
            // Előzmények és kedvencek esetén a teljes rendezett listán lapozunk
            val playList = if (liveTabCategory(selectedCatModel) == "__recent__" || liveTabCategory(selectedCatModel) == "__fav__")
                orderedAll else searched
            val playIndex = playList.indexOfFirst { it.id == ch.id }
            if (playIndex >= 0) onOpen(Screen.LivePlayer(playList, playIndex))
        },
        onFavorite = { vm.toggleFavorite(ch.id) },
        onEdit = { setLiveTabEditingId(editingIdState, ch.id) },
        onEndEdit = { setLiveTabEditingId(editingIdState, null) },
        onStartMove = { vm.movingChannelId = ch.id },
        onMoveUp = { vm.moveChannel(ch.id, -1, searched.map { it.id }) },
        onMoveDown = { vm.moveChannel(ch.id, +1, searched.map { it.id }) },
        onEndMove = { vm.movingChannelId = null },
    )
}
