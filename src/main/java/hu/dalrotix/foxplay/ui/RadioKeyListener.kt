/*
 * Maps remote keys to radio actions: up and down step the index by one station through switchTo.
 * OK, Enter or play/pause either reloads the stream after a failure or toggles playback. The
 * failed flag decides which branch OK takes.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import hu.dalrotix.foxplay.data.RadioStation

/** Távirányítás a rádióhoz: csatornaváltás, OK / MediaPlayPause = play/pause */
class RadioKeyListener(private val player: ExoPlayer, private val station: RadioStation, private val stations: List<RadioStation>, private val index: MutableIntState, private val failed: MutableState<Boolean>) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Unlike live TV, keys act on KeyDown.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            Key.DirectionUp, Key.ChannelUp -> { switchTo(stations, index, +1); true }
            Key.DirectionDown, Key.ChannelDown -> { switchTo(stations, index, -1); true }
            Key.DirectionCenter, Key.Enter, Key.MediaPlayPause -> {
                if (failed.value) {
                    // hiba után újratölti az adást
                    failed.value = false
                    // The reload uses the url of the station given at construction, not
                    // stations[index].
                    player.setMediaItem(MediaItem.fromUri(station.url))
                    player.prepare(); player.play()
                } else if (player.isPlaying) player.pause() else player.play()
                true
            }
            else -> false
        }
    }
}
