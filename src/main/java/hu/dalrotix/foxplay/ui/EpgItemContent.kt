/*
 * Renders one program guide row for a lazy list: an optional day header, then the time range, a
 * replay badge and the title. EpgItemContent is built once with the entry list and shared
 * settings. Its invoke is then called for each item index from a LazyItemScope. The row at
 * currentIdx gets the supplied FocusRequester, so focus can only be requested on it after that row
 * has been composed. Start and end times are in seconds and are compared with nowSec to highlight
 * the program that is airing now.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import hu.dalrotix.foxplay.data.EpgEntry
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds the inputs shared by the whole list, so each item call needs only its index.
 */
internal class EpgItemContent(
    private val entries: List<EpgEntry>,
    private val nowSec: Long,
    private val dayFmt: SimpleDateFormat,
    private val channelHasArchive: Boolean,
    private val currentIdx: Int,
    private val currentFocus: FocusRequester,
    private val onReplay: (EpgEntry) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must be a valid index into entries, or this throws.
        val e = entries[idx]
        // Start is inclusive and end is exclusive. With start 100 and end 200, nowSec 200 is no
        // longer current, and an entry whose start equals its end is never current.
        val isNow = nowSec in e.start until e.end
        // A header is drawn only where the formatted day differs from the previous entry's, so the
        // first item never gets one.
        if (idx > 0) {
            // Seconds are multiplied by 1000 for Date's milliseconds. How often headers appear
            // depends on the pattern in dayFmt.
            val dCur = dayFmt.format(Date(e.start * 1000L))
            val dPrev = dayFmt.format(Date(entries[idx - 1].start * 1000L))
            if (dCur != dPrev) {
                Text(
                    text = dCur,
                    color = Color(0xFFB9B9C4),
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)
                )
            }
        }
        // Replayable if the entry itself is archived, or the channel archives and the entry has already started
        val archivable = e.hasArchive || (channelHasArchive && e.start <= nowSec)
        // remember keeps one source per item across recompositions. It is passed to clickable, so
        // collectIsFocusedAsState tracks the clickable's focus.
        val rowInteract = remember { MutableInteractionSource() }
        val rowFocused by rowInteract.collectIsFocusedAsState()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (idx == currentIdx) Modifier.focusRequester(currentFocus) else Modifier)
                .then(if (archivable) Modifier.clickable(interactionSource = rowInteract, indication = null) { onReplay(e) } else Modifier)
                .background(
                    if (rowFocused) Color(0x33FF8A00) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .padding(horizontal = 6.dp, vertical = 7.dp)
        ) {
            Text(
                "${formatTime(e.start)} - ${formatTime(e.end)}",
                color = if (isNow) Color.White else Color(0xFFB9B9C4),
                fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.width(170.dp)
            )
            if (archivable) {
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.size(20.dp).background(Color(0xFFE53935), CircleShape)
                ) {
                    Text(
                        "R",
                        color = Color.White,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The 20dp badge plus this 10dp spacer matches the 30dp spacer below, so titles
                // line up whether or not a badge is shown.
                Spacer(Modifier.width(10.dp))
            } else {
                Spacer(Modifier.width(30.dp))
            }
            Text(
                e.title,
                color = if (isNow) Color.White else Color(0xFFD0D0D8),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}
