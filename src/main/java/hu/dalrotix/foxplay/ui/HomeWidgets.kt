/*
 * Building blocks for the TV home screen: focusable text rows, poster and logo cards, section
 * captions and the live-list channel row. The rows and cards switch off the click indication and
 * track focus through their own MutableInteractionSource, marking it with FocusBg or a primary
 * border and text colour. ChannelRow takes its sizes from LocalListSize through channelRowSizes
 * and routes keys through ChannelRowKeyHandler before its click handler; the edit-mode id of the
 * live tab sits in a MutableState that HomeScreen holds and reaches through liveTabEditingId and
 * setLiveTabEditingId.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import hu.dalrotix.foxplay.data.Channel
import hu.dalrotix.foxplay.data.EpgEntry
import hu.dalrotix.foxplay.data.RadioStation

/** Background of a focused card or row; focus has no other cue. */
internal val FocusBg = Color(0x40FF8A00)

/** The list size setting (1..4) that [ChannelRow] takes its sizes from; HomeScreen provides it. */
internal val LocalListSize = compositionLocalOf { 2 }

/** Logo dp, name sp, EPG sp and progress-bar dp of a channel row for list size 1..4: the sizes
 *  ChannelListItemContent takes in the player's channel list. */
internal fun channelRowSizes(listSize: Int): List<Int> =
    listOf(24 + listSize * 8, 14 + listSize * 2, 11 + listSize * 2, 3)

/** Category key the live tab shows ("" all, "__fav__", "__recent__" or a category id). */
internal fun liveTabCategory(vm: AppViewModel): String = vm.liveCat

/** Id of the channel row in edit mode, or null. */
internal fun liveTabEditingId(state: MutableState<String?>): String? = state.value

internal fun setLiveTabEditingId(state: MutableState<String?>, id: String?) {
    state.value = id
}

/** Section caption: channel-list separators and home rows. */
@Composable
fun SectionHeader(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp)
    )
}

/** One choice of a segmented setting. */
@Composable
fun SegOption(label: String, selected: Boolean, onClick: () -> Unit) {
    // A plain labelled FilterChip; the selected look is the chip's own.
    FilterChip(selected, onClick, { Text(label) })
}

/** Focusable text row with an optional trailing part. */
@Composable
fun TvListItem(
    label: String,
    modifier: Modifier = Modifier,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // A private interaction source lets the row read its own focus state for the background and
    // label colour.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    Row(
        modifier
            .fillMaxWidth()
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .background(if (focused) FocusBg else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            Modifier.weight(1f),
            color = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Placed after the weighted label, so the trailing part keeps its width and the label is
        // what gets ellipsized.
        trailing?.invoke()
    }
}

/** Movie or series poster with its title and, when above 0, the watched share. */
@Composable
fun PosterCard(
    title: String,
    url: String,
    modifier: Modifier = Modifier,
    progress: Float = 0f,
    onClick: () -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // The card is fixed at 140 dp wide; with the 2:3 aspect ratio the poster is 210 dp tall.
    Column(modifier.width(140.dp).clickable(interactionSource = src, indication = null, onClick = onClick)) {
        // An empty URL becomes null so nothing is loaded and only the surface background shows;
        // clip precedes background so both follow the rounded shape, and the border appears only
        // on focus.
        AsyncImage(
            model = url.ifEmpty { null },
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(shape)
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .border(2.dp, if (focused) MaterialTheme.colorScheme.primary else Color.Transparent, shape)
        )
        // The bar is drawn only for a positive share and clamped to 1, so 1.3 draws a full bar.
        if (progress > 0f) {
            LinearProgressIndicator(
                progress = { progress.coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(3.dp)
            )
        }
        Text(
            title,
            Modifier.padding(top = 4.dp),
            color = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/** Logo tile of a channel with its name. */
@Composable
fun ChannelCard(channel: Channel, modifier: Modifier = Modifier, imageUrl: String, onClick: () -> Unit) {
    // The empty sub makes LogoCard skip the second line for channel tiles.
    LogoCard(displayChannelName(channel.name), imageUrl, "", modifier, onClick)
}

/** Logo tile of a radio station with its name and what it plays now. */
@Composable
fun RadioCard(station: RadioStation, now: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    LogoCard(station.name, station.logo, now, modifier, onClick)
}

@Composable
private fun LogoCard(name: String, logo: String, sub: String, modifier: Modifier, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val shape = RoundedCornerShape(8.dp)
    // 170 dp wide, the same as the minimum column width of the radio grid.
    Column(modifier.width(170.dp).clickable(interactionSource = src, indication = null, onClick = onClick)) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, shape)
                .border(2.dp, if (focused) MaterialTheme.colorScheme.primary else Color.Transparent, shape),
            contentAlignment = Alignment.Center
        ) {
            // The 12 dp padding keeps the logo inside the 96 dp box; an empty logo loads nothing.
            AsyncImage(
                model = logo.ifEmpty { null },
                contentDescription = null,
                modifier = Modifier.fillMaxSize().padding(12.dp)
            )
        }
        Text(
            name,
            Modifier.padding(top = 4.dp),
            color = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The second line appears only when sub has text.
        if (sub.isNotEmpty()) {
            Text(
                sub,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Live-list channel row: OK plays; long OK opens the edit options (favourite, move), the blue
 *  key toggles move mode, in which up and down move the channel (ChannelRowKeyHandler). */
@Composable
fun ChannelRow(
    ch: Channel,
    logo: String,
    nowEpg: EpgEntry?,
    modifier: Modifier = Modifier,
    isFav: Boolean,
    isMoving: Boolean,
    isEditing: Boolean,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    onEdit: () -> Unit,
    onEndEdit: () -> Unit,
    onStartMove: () -> Unit,
    onMoveUp: () -> Unit,
    onMoveDown: () -> Unit,
    onEndMove: () -> Unit,
) {
    // List size 3 gives a 48 dp logo, 20 sp name, 17 sp EPG text and a 3 dp bar; without a
    // provider the default 2 gives 40, 18, 15 and 3.
    val (logoDp, nameSp, epgSp, barDp) = channelRowSizes(LocalListSize.current)
    // Row-local state handed to the key handler: whether a long OK has fired and the selected edit
    // option, which the icons below read as 0 for favourite and 1 for move. It is remembered per
    // row, so it stays with the row's list item.
    val okLongFired = remember { mutableStateOf(false) }
    val editSel = remember { mutableStateOf(0) }
    val keys = ChannelRowKeyHandler(
        moving = isMoving, onMoveDone = onEndMove,
        editing = isEditing, onEditDone = onEndEdit, onEditStart = onEdit,
        onMoveStart = onStartMove, onFav = onFavorite,
        onMoveUp = onMoveUp, onMoveDown = onMoveDown,
        okLongFired = okLongFired, editSel = editSel,
    )
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    // Move mode takes precedence over focus for the row background.
    val bg = when {
        isMoving -> MaterialTheme.colorScheme.primary.copy(alpha = 0.35f)
        focused -> FocusBg
        else -> Color.Transparent
    }
    // The key handler sees the keys before clickable, so a consumed OK never plays.
    Row(
        modifier
            .fillMaxWidth()
            .onPreviewKeyEvent(keys)
            .clickable(interactionSource = src, indication = null, onClick = onPlay)
            .background(bg, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(model = logo.ifEmpty { null }, contentDescription = null, modifier = Modifier.size(logoDp.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "${ch.number}. ${displayChannelName(ch.name)}",
                color = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                fontSize = nameSp.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The title and bar appear only for an entry whose end is after its start, which also
            // keeps the progress division away from zero.
            nowEpg?.let { e ->
                if (e.end > e.start) {
                    Text(
                        e.title,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = epgSp.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // now is taken at composition, so the bar advances only when the row
                    // recomposes. Example: start 1000, end 4600 and now 2800 give 1800 / 3600 =
                    // 0.5; times outside the show clamp to 0 or 1.
                    val now = System.currentTimeMillis() / 1000
                    LinearProgressIndicator(
                        progress = { ((now - e.start).toFloat() / (e.end - e.start)).coerceIn(0f, 1f) },
                        modifier = Modifier.fillMaxWidth(0.9f).padding(top = 4.dp).height(barDp.dp)
                    )
                }
            }
        }
        when {
            // Editing shows both options with the selected one marked; a moving row shows only the
            // move icon, selected; otherwise a favourite shows only its favourite icon and any
            // other row shows nothing.
            isEditing -> {
                ChannelRowFavIcon(isFav = isFav, favSelected = editSel.value == 0)()
                Spacer(Modifier.width(12.dp))
                ChannelRowMoveIcon(moveSelected = editSel.value == 1)()
            }
            isMoving -> ChannelRowMoveIcon(moveSelected = true)()
            isFav -> ChannelRowFavIcon(isFav = true, favSelected = false)()
        }
    }
}
