/*
 * Recovers from live playback errors. Falling behind the live window rejoins at the default
 * position, and an .m3u8 channel gets one switch of the useTs flag. Any other error marks failed.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import hu.dalrotix.foxplay.data.Channel

class LivePlayerListener(private val player: ExoPlayer, private val channel: Channel, private val useTs: MutableState<Boolean>, private val failed: MutableState<Boolean>) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition(); player.prepare(); player.play()
        } else if (!useTs.value && channel.url.endsWith(".m3u8")) useTs.value = true
        else failed.value = true
    }
}
