/*
 * Plays one on-demand stream full screen in an ExoPlayer shown through a PlayerView, starting from
 * the position the view model holds under the screen's position key. Three state flags are handed
 * to VodPlayerListener and read by the overlay. The overlay shows a failure text, a retry text
 * while not playing, or the title while paused. Setup and teardown share one DisposableEffect, so
 * the listener is attached before the media is prepared and is passed on to the dispose step.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import hu.dalrotix.foxplay.R

/** Film / epizód / archív műsor lejátszása a PlayerView saját vezérlőivel; a mentett pozíciótól folytatja. */
@Composable
fun VodPlayerScreen(model: AppViewModel, screen: Screen.VodPlayer, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // These three flags go to VodPlayerListener and drive the overlay in the when block below.
    val retried = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val playing = remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // The player is built once and kept across recompositions. Because it is the effect's key, the
    // effect below runs once for the player's lifetime.
    val player = remember { ExoPlayer.Builder(ctx).build() }
    DisposableEffect(player) {
        val listener = VodPlayerListener(player, screen, retried, failed, playing)
        player.addListener(listener)
        // Playback starts from the first value of the saved pair, or 0 when no entry exists. A
        // saved (30_000, 120_000) starts 30 s in.
        player.setMediaItem(MediaItem.fromUri(screen.url), model.watchPositions[screen.posKey]?.first ?: 0L)
        // The listener is already attached here, so it sees every event from the load onward.
        player.prepare(); player.play()
        // The block's last value is the dispose result that Compose calls when the screen leaves.
        // It receives the listener so teardown can reach it.
        VodPlayerDisposer(player, model, screen, listener)
    }
    // Focus goes to the PlayerView after the first composition, so remote keys reach its own
    // controls.
    LaunchedEffect(Unit) { focus.requestFocus() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once. It binds the remembered player and makes the view focusable so
        // the focus requester can target it.
        AndroidView(
            factory = { PlayerView(it).apply { this.player = player; isFocusable = true } },
            modifier = Modifier.fillMaxSize().focusRequester(focus),
        )
        // Branches are tried in order, so a failure hides both the retry text and the title. While
        // playing without a failure, nothing is drawn over the video.
        when {
            failed.value -> Text(stringResource(R.string.player_failed), color = Color.White,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.align(Alignment.Center))
            retried.value && !playing.value -> Text(stringResource(R.string.player_retrying), color = Color.White,
                modifier = Modifier.align(Alignment.Center))
            // Paused: the title shows over the picture.
            !playing.value -> Text(screen.title, color = Color.White, style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.align(Alignment.TopStart).padding(32.dp))
        }
    }
}
