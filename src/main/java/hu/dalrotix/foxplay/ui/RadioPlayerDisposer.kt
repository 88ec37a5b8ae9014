/*
 * Effect cleanup that first detaches the radio listener, then releases the player.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class RadioPlayerDisposer(private val player: ExoPlayer, private val listener: RadioPlayerListener) : DisposableEffectResult {
    override fun dispose() { player.removeListener(listener); player.release() }
}
