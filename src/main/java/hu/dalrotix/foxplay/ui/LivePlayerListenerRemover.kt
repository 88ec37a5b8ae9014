/*
 * Compose effect cleanup that detaches the live listener from the player without releasing it.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LivePlayerListenerRemover(private val player: ExoPlayer, private val listener: LivePlayerListener) : DisposableEffectResult { override fun dispose() = player.removeListener(listener) }
