/*
 * Compose effect cleanup that releases the live ExoPlayer when the effect leaves.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class LivePlayerReleaser(private val player: ExoPlayer) : DisposableEffectResult { override fun dispose() = player.release() }
