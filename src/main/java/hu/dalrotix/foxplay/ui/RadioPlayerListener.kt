/*
 * Mirrors player events into Compose state: playing follows isPlaying, any error sets failed, and
 * the stream title becomes nowPlaying.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.MutableState
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class RadioPlayerListener(private val playing: MutableState<Boolean>, private val failed: MutableState<Boolean>, private val nowPlaying: MutableState<String>) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) { playing.value = isPlaying }
    override fun onPlayerError(error: PlaybackException) { failed.value = true }
    /**
     * A missing title clears nowPlaying to an empty string instead of keeping the previous one.
     */
    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) { nowPlaying.value = mediaMetadata.title?.toString() ?: "" }
}
