/*
 * Shows the detail page for one VOD item. It loads the item's info once per item id and builds the
 * backdrop, metadata line and plot from that info, falling back to the item and the model where
 * parts are missing. The effect below first asks the model for title overrides, then fetches the
 * info and writes it into remembered state, which recomposes the page. Play passes the source's
 * URL and the displayed title to onPlay.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import hu.dalrotix.foxplay.R
import hu.dalrotix.foxplay.data.VodInfo
import hu.dalrotix.foxplay.data.VodItem

/**
 * VOD/film detail screen: full-bleed backdrop + left-biased gradient, title,
 * a metadata line (genre/year/duration/★rating/country), a ▶ Play button,
 * the plot, and director/cast. If loading the info fails the screen still
 * shows the title + play button.
 */
@Composable
fun VodDetailScreen(model: AppViewModel, item: VodItem, onPlay: (String, String) -> Unit, onBack: () -> Unit = {}) {
    // With no source on the model the composable returns without emitting anything, so the screen
    // stays blank until a recomposition sees a source.
    val src = model.source ?: return
    // Holds null until the effect finishes, and the page then shows only the title, back and play.
    // It is not keyed on the item, so an older item's info stays visible until the new load
    // overwrites it.
    val info = remember { mutableStateOf<VodInfo?>(null) }

    // Keyed on item.id, so the load runs again when the id changes and is cancelled when the
    // screen leaves composition.
    LaunchedEffect(item.id) {
        // HU title/plot overrides are loaded via model.
        model.loadHuTitleVod(item)
        // Any Exception from vodInfo becomes an empty VodInfo(), which ends the null state and
        // lets the fallbacks below apply.
        info.value = try {
            src.vodInfo(item)
        } catch (_: Exception) {
            VodInfo()
        }
    }

    val title = model.displayTitleVod(item)
    val i = info.value
    // An empty backdrop falls back to item.icon. An empty icon becomes null, so AsyncImage gets no
    // model.
    val bg = i?.backdrop?.takeIf { it.isNotEmpty() } ?: item.icon.ifEmpty { null }
    // Takes the first 1900–2099 year in the date, e.g. "2014-05-22" gives "2014". With no match it
    // gives "".
    val year = i?.releaseDate?.let { Regex("(19|20)\\d{2}").find(it)?.value }.orEmpty()
    // A blank rating or "0" is hidden, while "7.5" becomes "★ 7.5".
    val rating = i?.rating?.takeIf { it.isNotBlank() && it != "0" }?.let { "★ $it" }.orEmpty()
    // Null and blank parts are dropped before joining, e.g. genre "Drama", year "2014" and "★ 7.5"
    // give "Drama   •   2014   •   ★ 7.5".
    val meta = listOf(i?.genre, year, i?.duration, rating, i?.country)
        .filter { !it.isNullOrBlank() }
        .joinToString("   •   ")

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        AsyncImage(model = bg, contentDescription = null, contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize().alpha(0.45f))
        // Fades from about 90% opaque black on the left to about 20% on the right, so the
        // left-hand text stays readable over the 45%-alpha backdrop.
        Box(modifier = Modifier.fillMaxSize().background(Brush.horizontalGradient(
            listOf(Color(0xE6000000), Color(0x66000000), Color(0x33000000)))))
        // fillMaxWidth fixes the width at 72% first, so fillMaxSize then only stretches the
        // height.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.72f)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 48.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Back — a clearly-shaped icon button.
            IconButton(onClick = onBack, modifier = Modifier.padding(bottom = 6.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White,
                    modifier = Modifier.size(34.dp))
            }
            Text(title, style = MaterialTheme.typography.headlineLarge, color = Color.White, fontWeight = FontWeight.Bold)
            if (meta.isNotEmpty()) {
                Text(meta, style = MaterialTheme.typography.bodyLarge, color = Color(0xFFB9B9C4),
                    modifier = Modifier.padding(top = 10.dp))
            }
            Spacer(Modifier.height(24.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The URL is built from the source at click time, not from the loaded info, so
                // Play still works when the info load failed.
                Button(onClick = { onPlay(src.vodUrl(item), title) }) {
                    Text("▶  " + stringResource(R.string.btn_play))
                }
            }
            // A non-blank loaded plot wins. Otherwise the model's HU plot is used, and a blank one
            // counts as absent.
            val plot = i?.plot?.takeIf { it.isNotBlank() } ?: model.huPlotVod(item).takeIf { it.isNotBlank() }
            if (!plot.isNullOrBlank()) {
                Text(plot, style = MaterialTheme.typography.bodyLarge, color = Color(0xFFE8E8EE),
                    modifier = Modifier.padding(top = 24.dp))
            }
            i?.director?.takeIf { it.isNotBlank() }?.let {
                Text(stringResource(R.string.label_director) + ": " + it, style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFFB9B9C4), modifier = Modifier.padding(top = 18.dp))
            }
            i?.cast?.takeIf { it.isNotBlank() }?.let {
                // Long cast lists are cut at three lines.
                Text(stringResource(R.string.label_cast) + ": " + it, style = MaterialTheme.typography.bodyMedium,
                    color = Color(0xFFB9B9C4), maxLines = 3,
                    modifier = Modifier.padding(top = 6.dp))
            }
        }
    }
}
