/*
 * Renders one entry of a lazy channel list from the channel at the given index, either as a plain
 * header text or as a clickable channel row. The caller supplies callbacks that start logo and EPG
 * loading and others that read the results back, so the row starts loading from an effect and
 * shows whatever logoOf and epgOf return on each recomposition. An interaction source tracks focus
 * to pick colors, and only the row at currentIndex is bound to curFocus so the caller can move
 * focus there. Picking a row reports its index through onPick.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import hu.dalrotix.foxplay.data.Channel
import hu.dalrotix.foxplay.data.EpgEntry

/** Item content of the channel list overlay: separator entries render as a
 *  section header, channels as a focusable [Row] with logo, name and the
 *  current EPG entry with its progress.
 */
internal class ChannelListItemContent(
    private val channels: List<Channel>,
    private val loadLogo: (Channel) -> Unit,
    private val loadEpg: (Channel) -> Unit,
    private val currentIndex: Int,
    private val curFocus: FocusRequester,
    private val onPick: (Int) -> Unit,
    private val logoOf: (Channel) -> String,
    private val logoDp: Int,
    private val nameSp: Int,
    private val epgOf: (Channel) -> EpgEntry?,
    private val epgSp: Int,
    private val barDp: Int,
) {
    /**
     * As an extension on LazyItemScope it is meant to be called from a lazy list's item content;
     * index must lie within channels, since channels[index] throws otherwise.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val ch = channels[index]
        // A non-null label marks the entry as a separator rather than a playable channel.
        val sep = separatorLabel(ch.name)
        // Separator: section header, not a focusable item.
    if (sep != null) {
            Text(
                sectionDisplayLabel(sep).uppercase(),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(start = 6.dp, top = 12.dp, bottom = 4.dp)
            )
            // The early return skips the effect, interaction source and clickable modifier, so
            // separators never trigger loading and cannot be picked.
            return
        }
        // Load logo and EPG for this channel once per channel id.
        LaunchedEffect(ch.id) {
            // Both callbacks return Unit; their results only appear when logoOf and epgOf give new
            // values on a later recomposition.
            loadLogo(ch)
            loadEpg(ch)
        }
        // Remembered so the same source survives recompositions; a fresh source each time would
        // lose the tracked focus state.
        val src = remember { MutableInteractionSource() }
        val focused by src.collectIsFocusedAsState()
        // Only the currently playing row carries the focus requester.
        val base = Modifier.fillMaxWidth()
            .then(if (index == currentIndex) Modifier.focusRequester(curFocus) else Modifier)
        // Keyed on onPick and index, so the click lambda is rebuilt only when either changes.
        val pick = remember(onPick, index) { { onPick(index) } }
        // Focus takes precedence over playing, so a focused playing row gets FocusBg.
        val bgColor = when {
            focused -> FocusBg                         // focused: orange
            index == currentIndex -> Color(0x1AFFFFFF) // playing: faint white
            else -> Color.Transparent
        }
        // indication = null drops the default press feedback, leaving bgColor as the only focus
        // cue; background comes before padding so the rounded fill covers the padded area.
        val mod = base
            .clickable(interactionSource = src, indication = null, onClick = pick)
            .background(bgColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
        val logo = logoOf(ch)
        Row(mod, verticalAlignment = Alignment.CenterVertically) {
            // An empty logo URL means no image model.
            AsyncImage(
                model = logo.ifEmpty { null },
                contentDescription = null,
                modifier = Modifier.size(logoDp.dp)
            )
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column the width left after the fixed logo and spacer, so
            // long names ellipsize at the row edge.
            Column(Modifier.weight(1f)) {
                // Focused row or currently playing channel: the name gets the accent color.
                val titleColor = if (focused || index == currentIndex) MaterialTheme.colorScheme.primary else Color.White
                // For number 5 the line reads "5. " followed by the display name.
                Text(
                    "${ch.number}. ${displayChannelName(ch.name)}",
                    color = titleColor,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = nameSp.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Show title (faint) + progress bar if there is a valid EPG.
                epgOf(ch)?.let { e ->
                    if (e.end > e.start) {
                        // The end > start check also keeps the progress division below from
                        // dividing by zero or a negative span.
                        Text(
                            e.title,
                            color = Color(0xFFC9C9D4),
                            fontSize = epgSp.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.padding(top = 1.dp)
                        )
                        // Elapsed share of the current show, clamped to 0..1.
                        val now = System.currentTimeMillis() / 1000
                        // Example: start 1000, end 2800, now 1450 gives 450 / 1800 = 0.25; a now
                        // before start clamps to 0 and after end to 1. Because now is read during
                        // composition, the bar only advances when the row recomposes.
                        LinearProgressIndicator(
                            progress = remember<() -> Float>(now, e) {
                                { ((now - e.start).toFloat() / (e.end - e.start).toFloat())
                                    .coerceIn(0f, 1f) }
                            },
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = Color(0x33FFFFFF),
                            modifier = Modifier
                                .fillMaxWidth(0.9f)
                                .padding(top = 4.dp)
                                .height(barDp.dp)
                        )
                    }
                }
            }
        }
    }
}
