/*
 * When the video screen leaves, saves the position and duration under posKey, and under auxKey
 * when it is non-empty, then detaches the listener and releases the player.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class VodPlayerDisposer(private val player: ExoPlayer, private val vm: AppViewModel, private val screen: Screen.VodPlayer, private val listener: VodPlayerListener) : DisposableEffectResult {
    override fun dispose() {
        // ExoPlayer reports an unknown duration as negative, so dur > 0 skips saving it.
        val dur = player.duration
        if (dur > 0) { vm.saveWatchPos(screen.posKey, player.currentPosition, dur); if (screen.auxKey.isNotEmpty()) vm.saveWatchPos(screen.auxKey, player.currentPosition, dur) }
        player.removeListener(listener); player.release()
    }
}
