/*
 * Draws one recently used channel as a ChannelCard, with its now-playing EPG and its logo taken
 * from vm. Only the first tile carries tileFocus, so focus can be requested on it. On click, the
 * full channel list is reordered by vm.channelOrder and the live player opens at this channel's
 * position in it.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import hu.dalrotix.foxplay.data.Channel

internal class RecentChannelTile(
    private val recentChannels: List<Channel>,
    private val vm: AppViewModel,
    private val tileFocus: FocusRequester,
    private val onOpen: (Screen) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val c = recentChannels[i]
        // The EPG load runs once per channel id and restarts only when the id changes.
        LaunchedEffect(c.id) { vm.loadNowEpg(c) }
        val poster = vm.displayLogo(c)
        ChannelCard(
            channel = c,
            modifier = if (i == 0) Modifier.focusRequester(tileFocus) else Modifier,
            imageUrl = poster,
            onClick = remember(vm, c, onOpen) { {
                // The order is built at click time, so the player gets the whole ordered channel
                // list rather than the recent list.
                val ordered = applyChannelOrder(vm.channels, vm.channelOrder)
                val idx = ordered.indexOfFirst { it.id == c.id }
                // A channel id missing from vm.channels gives -1, and then the click does nothing.
                if (idx >= 0) onOpen(Screen.LivePlayer(ordered, idx))
            } }
        )
    }
}
