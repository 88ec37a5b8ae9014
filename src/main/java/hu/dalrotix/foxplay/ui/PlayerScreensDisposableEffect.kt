package hu.dalrotix.foxplay.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Disposable effect of the VOD player screen; the effect body lives in PlayerScreens.
 */
internal class PlayerScreensDisposableEffect(
    private val player: ExoPlayer,
    private val vodSession: Screen.VodPlayer,
    private val model: AppViewModel,
    private val playSessionMillis: MutableState<Long>,
    private val lastResumeStartMillis: MutableState<Long?>,
    private val nowMillis: MutableState<Long>,
) : (DisposableEffectScope) -> DisposableEffectResult {

    /**
     * Compose runs this when the effect enters composition or its keys change. The returned
     * result's dispose runs before the next run and when the effect leaves composition.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // The state holders themselves are passed, so reads and writes reach live values.
        return vodPlayerDisposableEffect(
            player,
            vodSession,
            model,
            playSessionMillis,
            lastResumeStartMillis,
            nowMillis,
            scope,
        )
    }
}
