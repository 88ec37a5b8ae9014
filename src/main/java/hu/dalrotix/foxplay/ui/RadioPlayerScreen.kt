/*
 * Plays internet radio stations with one ExoPlayer kept for the screen's lifetime. The station
 * index is state: changing it reruns an effect that loads and plays the new URL and asks the model
 * for the station's now-playing text. A listener attached once writes playing, failed and
 * now-playing state. Key events go to the focused box, and the screen shows the station logo,
 * name, current title and status.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import coil.compose.AsyncImage
import hu.dalrotix.foxplay.R
import hu.dalrotix.foxplay.data.RadioStation

/** Steps the station index by [step], wrapping around the list. */
internal fun switchTo(stations: List<RadioStation>, index: MutableIntState, step: Int) {
    // mod wraps both ways: with 4 stations, index 0 and step -1 gives 3.
    index.intValue = (index.intValue + step).mod(stations.size)
}

@Composable
fun RadioPlayerScreen(model: AppViewModel, screen: Screen.RadioPlayer, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val stations = screen.stations
    // Starts at screen.index. Later changes come only through switchTo.
    val index = remember { mutableIntStateOf(screen.index) }
    val playing = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val nowPlaying = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val station = stations[index.intValue]

    val player = remember { ExoPlayer.Builder(ctx).build() }
    // The listener is attached once and shared by every station. The returned value is the
    // effect's dispose result, run when the screen leaves composition.
    DisposableEffect(player) {
        val listener = RadioPlayerListener(playing, failed, nowPlaying)
        player.addListener(listener)
        RadioPlayerDisposer(player, listener)
    }
    // Keyed on the station, so switching reruns it. Old error and title are cleared before the new
    // URL plays.
    LaunchedEffect(station) {
        failed.value = false; nowPlaying.value = ""
        player.setMediaItem(MediaItem.fromUri(station.url))
        player.prepare(); player.play()
        model.loadRadioNow(station)
    }
    // The box must hold focus, or onKeyEvent receives no keys.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Built again on each recomposition, so it always sees the current station.
    val keys = RadioKeyListener(player, station, stations, index, failed)
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .onKeyEvent(keys).focusRequester(focus).focusable(),
    ) {
        Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AsyncImage(model = station.logo.ifEmpty { null }, contentDescription = null, modifier = Modifier.size(160.dp))
            Text(station.name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground)
            // The player's own title wins. The model's per-URL text is used only while the player
            // has reported none, and the line is hidden when both are empty.
            val now = nowPlaying.value.ifEmpty { model.radioNow[station.url].orEmpty() }
            if (now.isNotEmpty()) Text(now, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.secondary)
            Text(
                stringResource(if (failed.value) R.string.radio_error else if (playing.value) R.string.radio_live else R.string.radio_paused),
                color = if (failed.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
            )
        }
        Text(stringResource(R.string.radio_hint), style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp))
    }
}
