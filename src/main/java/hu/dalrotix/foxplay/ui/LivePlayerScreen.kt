/*
 * Plays live TV channels full screen with one ExoPlayer that lives as long as the screen. The
 * channel index is held in state. Changing it, or switching the stream to TS, reruns a keyed
 * effect that loads a new media item and attaches a per-channel listener. A screen-wide listener
 * tracks readiness, rebuffering and the TS preference. Several state flags decide what is drawn on
 * top of the video and which element gets focus: the overlay, the icon row, the channel list, the
 * EPG panel and the retry button. The back key closes these layers one at a time.
 */
package hu.dalrotix.foxplay.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import hu.dalrotix.foxplay.R
import hu.dalrotix.foxplay.data.Channel
import hu.dalrotix.foxplay.data.EpgEntry
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/** "HH:mm" of an epoch-seconds time. */
internal fun formatTime(sec: Long): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(sec * 1000L))

/** Switches playback to [target]: keeps the current index for FLIP, records the channel and shows the overlay. */
internal fun switchTo(channels: List<Channel>, vm: AppViewModel, index: MutableIntState, prevIdx: MutableIntState, useTs: MutableState<Boolean>, showOverlay: MutableState<Boolean>, target: Int) {
    // The old index must be saved before it is overwritten, or prevIdx would just equal the
    // target.
    prevIdx.intValue = index.intValue
    index.intValue = target
    val ch = channels[target]
    // Each channel starts on TS only if it was remembered as TS-preferred, so a fallback on one
    // channel does not carry over to the next.
    useTs.value = ch.id in vm.tsPrefChannels
    vm.recordRecent(ch.id); vm.lastWatchedChannelId = ch.id
    showOverlay.value = true
}

/** The next channel from [from] in [step] direction that is not a separator row, wrapping around. */
internal fun nextPlayable(channels: List<Channel>, from: Int, step: Int): Int {
    // Takes at most channels.size steps. If every row is a separator, or the list is empty, it
    // returns from unchanged. mod keeps the index non-negative: with 5 channels, from 0 and step
    // -1 gives 4. From 4 with step 1 gives 0, or 1 if row 0 is a separator.
    var i = from
    repeat(channels.size) {
        i = (i + step).mod(channels.size)
        if (separatorLabel(channels[i].name) == null) return i
    }
    return from
}

/** Steps the player's [type] tracks to the next one (text also passes through "off") and returns the message. */
private fun stepTrack(ctx: Context, player: ExoPlayer, type: Int): String {
    // Flattens every track of this type into (group, index-in-group) pairs, in group order, so
    // stepping crosses group boundaries.
    val opts = player.currentTracks.groups.filter { it.type == type }.flatMap { g -> (0 until g.length).map { g to it } }
    if (opts.isEmpty()) return ctx.getString(R.string.track_none)
    // With no track selected (for text, while it is off), indexOfFirst gives -1, so next is 0 and
    // the first track is chosen.
    val next = opts.indexOfFirst { (g, i) -> g.isTrackSelected(i) } + 1
    val p = player.trackSelectionParameters.buildUpon()
    // For text, stepping past the last track turns subtitles off instead of wrapping. With 2 text
    // tracks and the second selected, next is 2, which equals the size, so the type is disabled.
    if (type == C.TRACK_TYPE_TEXT && next == opts.size) {
        player.trackSelectionParameters = p.setTrackTypeDisabled(type, true).build()
        return ctx.getString(R.string.track_sub_set, ctx.getString(R.string.track_off))
    }
    // Audio wraps here: with 3 tracks and the third selected, next is 3 and 3 % 3 picks the first.
    // setTrackTypeDisabled(false) undoes an earlier text "off".
    val (g, i) = opts[next % opts.size]
    player.trackSelectionParameters = p.setTrackTypeDisabled(type, false)
        .setOverrideForType(TrackSelectionOverride(g.mediaTrackGroup, i)).build()
    val f = g.getTrackFormat(i)
    // The message names the track by its label, then by its language, and otherwise by its 1-based
    // position in opts.
    return ctx.getString(if (type == C.TRACK_TYPE_TEXT) R.string.track_sub_set else R.string.track_audio_set,
        f.label ?: f.language ?: "${next % opts.size + 1}")
}

/** Waits until the list has laid out its first items, then focuses the current row. */
private suspend fun focusWhenShown(state: LazyListState, focus: FocusRequester) {
    // The focused row's requester is only attached once the item is composed, so this suspends
    // until the list reports at least one visible item.
    snapshotFlow { state.layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
    focus.requestFocus()
}

@Composable
fun LivePlayerScreen(model: AppViewModel, screen: Screen.LivePlayer, onBack: () -> Unit, onZap: (Screen) -> Unit) {
    val ctx = LocalContext.current
    val channels = screen.channels
    // All state is remembered once per screen, so index starts at screen.index and later changes
    // come only from switches inside this screen.
    val index = remember { mutableIntStateOf(screen.index) }
    // -1 means no channel has been left yet.
    val prevIdx = remember { mutableIntStateOf(-1) }
    val useTs = remember { mutableStateOf(channels[screen.index].id in model.tsPrefChannels) }
    val showOverlay = remember { mutableStateOf(true) }
    val epgExpanded = remember { mutableStateOf(false) }
    val listOpen = remember { mutableStateOf(false) }
    val numBuf = remember { mutableStateOf("") }
    val iconRowHasFocus = remember { mutableStateOf(false) }
    val focusIcons = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    // Holds a string resource id that is shown centred, or null for no status line.
    var status by remember { mutableStateOf<Int?>(null) }   // reconnecting / player_retrying
    var msg by remember { mutableStateOf<String?>(null) }
    var resizeMode by remember { mutableIntStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    val rootFocus = remember { FocusRequester() }
    val iconFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    // Read on every recomposition, so ch always follows index.
    val ch = channels[index.intValue]

    val player = remember { ExoPlayer.Builder(ctx).build() }
    // Screen-wide: rebuffering after the stream was ready is reported; a stream ready on TS is remembered.
    DisposableEffect(player) {
        // Reads channels[index.intValue] when the callback fires, not the captured ch, so it
        // always reports the channel playing now.
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val cur = channels[index.intValue]
                // The ready flag keeps the first buffering after a load from being reported. Only
                // buffering after STATE_READY counts as a rebuffer. A stream that reaches READY
                // while on TS is stored as TS-preferred.
                if (state == Player.STATE_READY) {
                    ready.value = true; status = null
                    if (useTs.value) model.setTsPreferred(cur.id, true)
                } else if (state == Player.STATE_BUFFERING && ready.value) {
                    status = R.string.reconnecting; model.reportStutter(cur.name, "rebuffer")
                }
            }
        })
        // This is the effect's dispose result, which Compose runs when the screen leaves
        // composition.
        LivePlayerReleaser(player)
    }
    // Per channel and per TS fallback: a fresh media item and listener.
    DisposableEffect(index.intValue, useTs.value) {
        // fallback is true only when TS is on but the channel is not yet stored as TS-preferred,
        // meaning the switch came from this session rather than from the saved preference.
        val fallback = useTs.value && ch.id !in model.tsPrefChannels
        if (fallback) model.reportStutter(ch.name, "ts")
        // Resets per-item flags before loading, so an old failure or readiness does not leak into
        // the new channel.
        failed.value = false; ready.value = false
        status = if (fallback) R.string.player_retrying else null
        // TS is formed only from an .m3u8 URL: "live/123.m3u8" becomes "live/123.ts". Any other
        // URL plays unchanged even with useTs on.
        val url = if (useTs.value && ch.url.endsWith(".m3u8")) ch.url.removeSuffix(".m3u8") + ".ts" else ch.url
        val listener = LivePlayerListener(player, ch, useTs, failed)
        player.addListener(listener)
        // The target live offset is liveDelay × 10 s. For example, liveDelay 3 gives 30,000 ms.
        player.setMediaItem(MediaItem.Builder().setUri(url)
            .setLiveConfiguration(MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(model.liveDelay * 10_000L).build())
            .build())
        player.prepare(); player.play()
        // The returned dispose result runs before the effect reruns for the next channel or TS
        // change, so the old listener's cleanup happens before the new one is added.
        LivePlayerListenerRemover(player, listener)
    }
    // switchTo records later channels. This records only the channel the screen opened on.
    LaunchedEffect(Unit) { model.recordRecent(ch.id); model.lastWatchedChannelId = ch.id }

    var nowNext by remember { mutableStateOf<List<EpgEntry>>(emptyList()) }
    // Clears first so the overlay does not show the previous channel's programmes while the fetch
    // runs.
    LaunchedEffect(ch.id) { nowNext = emptyList(); nowNext = model.fetchEpg(ch, false) }
    // Typed digits switch to that channel number after a short pause.
    LaunchedEffect(numBuf.value) {
        // Each new digit changes numBuf and restarts this effect, cancelling the pending delay.
        // Typing "1" then "2" within 1.5 s therefore jumps to number 12.
        if (numBuf.value.isEmpty()) return@LaunchedEffect
        delay(1500)
        val n = numBuf.value.toInt()
        numBuf.value = ""
        // Separator rows are never targets. If no channel has that number, the buffer is cleared
        // and nothing happens.
        val t = channels.indexOfFirst { it.number == n && separatorLabel(it.name) == null }
        if (t >= 0) switchTo(channels, model, index, prevIdx, useTs, showOverlay, t)
    }
    // Keyed on index so a channel switch restarts the 5 s timer. The overlay never hides while the
    // icon row holds focus.
    LaunchedEffect(showOverlay.value, index.intValue, iconRowHasFocus.value) {
        if (showOverlay.value && !iconRowHasFocus.value) { delay(5000); showOverlay.value = false }
    }
    LaunchedEffect(msg) { if (msg != null) { delay(2500); msg = null } }
    LaunchedEffect(showOverlay.value, focusIcons.value, epgExpanded.value, listOpen.value, failed.value) {
        // Hiding the overlay also leaves icon mode, so focus falls back to the root box.
        if (!showOverlay.value) focusIcons.value = false
        // Priority: an open list or EPG panel keeps its own row focus, then the retry button, then
        // the icon row, then the root.
        when {
            epgExpanded.value || listOpen.value -> {}   // the lists focus their current row
            failed.value -> retryFocus.requestFocus()
            focusIcons.value -> iconFocus.requestFocus()
            else -> rootFocus.requestFocus()
        }
    }
    BackHandler {
        // Closes the innermost layer first. Only with nothing open does back leave the screen.
        when {
            epgExpanded.value -> epgExpanded.value = false
            listOpen.value -> listOpen.value = false
            showOverlay.value -> showOverlay.value = false
            else -> onBack()
        }
    }

    // Remembered once, so it holds the state objects themselves and reads their current values on
    // each key.
    val keys = remember { LivePlayerKeyListener(epgExpanded, listOpen, numBuf, prevIdx, channels, model, index, useTs, showOverlay, iconRowHasFocus, focusIcons) }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onKeyEvent { e ->
                // Menu opens the channel list; everything else goes through the key listener.
                keys(e) || (e.type == KeyEventType.KeyUp && e.key == Key.Menu && !epgExpanded.value).also { if (it) listOpen.value = true }
            }
            .focusRequester(rootFocus).focusable()
    ) {
        // The factory runs once. update reruns when resizeMode changes. The built-in controller is
        // off because this screen draws its own overlay.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; this.player = player } },
            update = { it.resizeMode = resizeMode },
            modifier = Modifier.fillMaxSize(),
        )
        if (numBuf.value.isNotEmpty()) {
            Text(numBuf.value, style = MaterialTheme.typography.displayMedium, color = Color.White,
                modifier = Modifier.align(Alignment.TopEnd).padding(32.dp))
        }
        msg?.let { Text(it, color = Color.White, modifier = Modifier.align(Alignment.TopCenter).padding(24.dp)
            .background(Color(0xCC000000)).padding(horizontal = 16.dp, vertical = 8.dp)) }
        if (failed.value) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.player_failed), color = Color.White, style = MaterialTheme.typography.titleLarge)
                // Retries the media item already set, without rebuilding it. The listeners stay
                // attached.
                Button(onClick = { failed.value = false; status = R.string.player_retrying; player.prepare(); player.play() }, modifier = Modifier.padding(top = 16.dp).focusRequester(retryFocus)) {
                    Text(stringResource(R.string.retry))
                }
            }
        } else status?.let {
            Text(stringResource(it), color = Color.White, modifier = Modifier.align(Alignment.Center)
                .background(Color(0xCC000000)).padding(horizontal = 16.dp, vertical = 8.dp))
        }

        if (showOverlay.value) {
            val now = System.currentTimeMillis() / 1000
            // Picks the programme airing now, using a half-open [start, end) window, or index 0 if
            // none matches. For example, now=1000 with the first entry spanning 900–1100 gives cur
            // 0, and the "next" line shows entry 1.
            val cur = nowNext.indexOfFirst { now in it.start until it.end }.let { if (it < 0) 0 else it }
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xCC000000)).padding(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // An empty logo string is passed as null.
                AsyncImage(model = model.displayLogo(ch).ifEmpty { null }, contentDescription = null, modifier = Modifier.size(72.dp))
                Spacer(Modifier.width(20.dp))
                Column(Modifier.weight(1f)) {
                    Text("${ch.number}. ${displayChannelName(ch.name)}", color = Color.White,
                        style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    nowNext.getOrNull(cur)?.let {
                        Text("${stringResource(R.string.epg_now)}: ${formatTime(it.start)} ${it.title}", color = Color.White)
                    }
                    nowNext.getOrNull(cur + 1)?.let {
                        Text("${stringResource(R.string.epg_next)}: ${formatTime(it.start)} ${it.title}", color = Color(0xFFB9B9C4))
                    }
                }
                // hasFocus is true when any child holds focus, which pauses the auto-hide timer.
                Row(Modifier.onFocusChanged { iconRowHasFocus.value = it.hasFocus }, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The icons are focusable only in icon mode, so D-pad keys normally stay on
                    // the root box.
                    val canFocus = Modifier.focusProperties { canFocus = focusIcons.value }
                    IconButton(onClick = { epgExpanded.value = true }, modifier = canFocus.focusRequester(iconFocus)) {
                        Icon(Icons.AutoMirrored.Filled.List, contentDescription = stringResource(R.string.ctl_epg), tint = Color.White)
                    }
                    IconButton(onClick = { msg = stepTrack(ctx, player, C.TRACK_TYPE_AUDIO) }, modifier = canFocus) {
                        Icon(Icons.Filled.Audiotrack, contentDescription = stringResource(R.string.ctl_audio), tint = Color.White)
                    }
                    IconButton(onClick = { msg = stepTrack(ctx, player, C.TRACK_TYPE_TEXT) }, modifier = canFocus) {
                        Icon(Icons.Filled.Subtitles, contentDescription = stringResource(R.string.ctl_subtitles), tint = Color.White)
                    }
                    IconButton(onClick = {
                        resizeMode = when (resizeMode) {
                            AspectRatioFrameLayout.RESIZE_MODE_FIT -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                            AspectRatioFrameLayout.RESIZE_MODE_FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                    }, modifier = canFocus) {
                        Icon(Icons.Filled.AspectRatio, contentDescription = stringResource(R.string.ctl_aspect), tint = Color.White)
                    }
                }
            }
        }

        if (listOpen.value) {
            // Starts scrolled to the current channel.
            val listState = rememberLazyListState(index.intValue)
            val listFocus = remember { FocusRequester() }
            val size = model.listSize
            // Sizes scale with listSize: 2 gives 40, 18 and 15.
            val content = ChannelListItemContent(
                channels, model::loadChannelLogo, model::loadNowEpg, index.intValue, listFocus,
                { i -> listOpen.value = false; switchTo(channels, model, index, prevIdx, useTs, showOverlay, i) },
                model::displayLogo, 24 + size * 8, 14 + size * 2, { model.nowEpg[it.id] }, 11 + size * 2, 3,
            )
            LazyColumn(
                Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(0.4f)
                    .background(Color(0xE6000000)).padding(12.dp),
                state = listState,
            ) { items(channels.size) { i -> with(content) { Content(i) } } }
            // Runs once each time the list opens, because the block leaves composition when it
            // closes.
            LaunchedEffect(Unit) { focusWhenShown(listState, listFocus) }
        }

        if (epgExpanded.value) {
            // null means loading. It is reset each time the panel opens, because the block leaves
            // composition when the panel closes.
            var entries by remember { mutableStateOf<List<EpgEntry>?>(null) }
            LaunchedEffect(ch.id) { entries = model.fetchEpg(ch, true) }
            Box(Modifier.align(Alignment.CenterStart).fillMaxHeight().fillMaxWidth(0.5f)
                .background(Color(0xE6000000)).padding(16.dp)) {
                val list = entries
                if (list == null) Text(stringResource(R.string.loading), color = Color.White)
                else if (list.isEmpty()) Text(stringResource(R.string.empty_list), color = Color.White)
                else {
                    val now = System.currentTimeMillis() / 1000
                    // Same now-window lookup as the overlay. The list also starts scrolled to that
                    // programme.
                    val cur = list.indexOfFirst { now in it.start until it.end }.let { if (it < 0) 0 else it }
                    val epgState = rememberLazyListState(cur)
                    val epgFocus = remember { FocusRequester() }
                    val dayFmt = remember { SimpleDateFormat("EEEE, MMM d.", Locale.getDefault()) }
                    val epgRow = EpgItemContent(list, now, dayFmt, ch.hasArchive, cur, epgFocus) { e ->
                        // Archived programme: replayed through the source's timeshift URL.
                        epgExpanded.value = false
                        // The duration is passed in whole minutes: start 3600 and end 7200 give
                        // 60. The third argument joins channel id and start time.
                        onZap(Screen.VodPlayer(model.catchupUrl(ch, e.start, ((e.end - e.start) / 60).toInt()), e.title, "t:${ch.id}:${e.start}"))
                    }
                    LazyColumn(state = epgState) { items(list.size) { i -> epgRow(this, i) } }
                    // Keyed on list, so focus is requested again when a new list arrives.
                    LaunchedEffect(list) { focusWhenShown(epgState, epgFocus) }
                }
            }
        }
    }
}
