/*
 * Tracks the VOD playing state and retries once after a playback error by reloading screen.url ten
 * seconds earlier. A second error, while retried stays true, marks failed.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class VodPlayerListener(private val player: ExoPlayer, private val screen: Screen.VodPlayer, private val retried: MutableState<Boolean>, private val failed: MutableState<Boolean>, private val playing: MutableState<Boolean>) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        if (!retried.value) { retried.value = true
            // For example, an error at 25,000 ms resumes at 15,000, while one at 4,000 ms clamps
            // to 0.
            val pos = (player.currentPosition - 10_000).coerceAtLeast(0L); player.setMediaItem(MediaItem.fromUri(screen.url)); player.prepare(); player.seekTo(pos); player.play()
        } else failed.value = true
    }
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
}
