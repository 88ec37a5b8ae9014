/*
 * Shows a series detail page with a scrollable left column for the back button, poster, title and
 * plot, and a right panel that displays the episode list. A keyed effect loads the seasons from
 * `model.source` and writes the results into the `loading`, `error` and `seasons` state, and that
 * state decides whether the right panel shows a spinner, an error or the list. The retry button in
 * `ErrorBox` increments a counter that is also an effect key, which reruns the load. A second
 * effect asks the model for Hungarian episode titles, but only once both a TMDB id and the seasons
 * are available. Tapping an episode builds its URL through the source and passes the URL, a label
 * and the episode id to `onPlay`.
 */
package hu.dalrotix.foxplay.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import hu.dalrotix.foxplay.R
import hu.dalrotix.foxplay.data.Episode
import hu.dalrotix.foxplay.data.SeriesItem

/** Sorozat adatlapja: bal oldalt vissza gomb, poszter, cím és leírás,
 *  jobb oldalt az epizódok évadonként csoportosítva. */
@Composable
fun SeriesDetailScreen(
    model: AppViewModel,
    series: SeriesItem,
    onPlay: (url: String, title: String, epId: String) -> Unit,
    onBack: () -> Unit = {},
) {
    // While model.source is null the screen draws nothing, and none of the state or effects below are
    // created.
    val source = model.source ?: return
    // Starts as true, so the first frame shows `LoadingBox` before the loading effect has had a
    // chance to run.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var seasons by remember { mutableStateOf<List<Pair<Int, List<Episode>>>>(emptyList()) }
    // Used only as an effect key: each increment cancels and restarts the season load, and its
    // value is read nowhere else.
    var retry by remember { mutableStateOf(0) }

    // Magyar sorozat-cím betöltése.
    LaunchedEffect(series.id) { model.loadHuTitleSeries(series) }
    val title = model.displayTitleSeries(series)
    // The key is the series id with an "s:" prefix, so id 42 looks up "s:42".
    val tmdbId = model.huTmdbIds["s:${series.id}"]  // TMDB-azonosító, ha már ismert
    // Magyar epizódcím, ha már betöltődött, különben az epizód saját címe.
    fun displayTitle(ep: Episode) = model.huEpisodes["s:${series.id}:${ep.season}"]?.get(ep.num) ?: ep.title
    // Resetting `error` to null first means a retry hides the old message while the new request is
    // in flight.
    LaunchedEffect(series.id, retry) {
        loading = true; error = null
        try { seasons = source.seriesEpisodes(series.id) }
        catch (e: Exception) { error = e.message ?: e.javaClass.simpleName }
        loading = false
    }
    // HU epizód-adatok betöltése, ha van TMDB-azonosító és vannak évadok.
    LaunchedEffect(tmdbId, seasons) {
        // The effect reruns when the id becomes known or the seasons change, and a null or empty
        // id skips the request. For seasons [(1, …), (2, …)] the season-number list passed to the
        // model is [1, 2].
        if (!tmdbId.isNullOrEmpty() && seasons.isNotEmpty())
            model.loadHuEpisodes(series, seasons.map { it.first })
    }

    // The left column has a fixed width of 300 dp, and the right panel takes the rest of the width
    // through `weight(1f)`.
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        // Bal panel: vissza gomb + poszter + cím + leírás.
        Column(
            Modifier.width(300.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Vissza.
            IconButton(onClick = onBack, modifier = Modifier.padding(bottom = 6.dp)) {
                Icon(Icons.Filled.ArrowBack, contentDescription = null)
            }
            // Poszter (400 dp magas).
            Surface(
                modifier = Modifier.fillMaxWidth().height(400.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                // An empty cover string is turned into null, so no empty URL is requested and the
                // Surface's `surfaceVariant` color stays visible.
                AsyncImage(
                    model = series.cover.ifEmpty { null },
                    contentDescription = series.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Cím + leírás (a leírás csak ha nem üres).
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 12.dp))
            // The plot is read on every recomposition, and the Text is left out entirely when it
            // is blank.
            val desc = model.displayPlotSeries(series)
            if (desc.isNotBlank()) Text(desc, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp))
        }

        // Jobb panel: töltés, hiba vagy évados epizód-lista.
        when {
            loading -> LoadingBox(Modifier.weight(1f))
            // `error` is a delegated property, so Kotlin cannot smart-cast it after the null
            // check, which is why the elvis fallback is needed.
            error != null -> ErrorBox(error ?: "?", Modifier.weight(1f), onRetry = { retry++ })
            else -> LazyColumn(
                Modifier.weight(1f).fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Each season emits one header item followed by its episode items. Lazy keys must
                // be unique across the whole list, and the "season_" and "ep_" prefixes keep a
                // season number from colliding with an episode id.
                for ((season, eps) in seasons) {
                    item(key = "season_$season") {
                        Text(text = "$season. évad",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.secondary,
                            modifier = Modifier.padding(top = 14.dp, bottom = 4.dp))
                    }
                    items(eps.size, key = { "ep_${eps[it].id}" }) { i ->
                        val ep = eps[i]
                        // Each row keeps its own focus flag, which switches the row to the
                        // `surfaceVariant` background with a 2 dp primary-colored border.
                        var focused by remember { mutableStateOf(false) }
                        val shape = androidx.compose.foundation.shape.RoundedCornerShape(8.dp)
                        val epTitle = displayTitle(ep)
                        // The play label joins the series title with `ep.title`, not the Hungarian
                        // row title. `trim()` removes the stray space when the episode title is
                        // empty, so "Show " becomes "Show".
                        Surface(
                            color = if (focused) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.surface,
                            shape = shape,
                            border = androidx.compose.foundation.BorderStroke(
                                if (focused) 2.dp else 0.dp,
                                if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface),
                            onClick = {
                                // Lejátszás az epizód azonosítójából képzett stream URL-lel.
                                val url = source.episodeUrl(ep)
                                onPlay(url, "$title ${ep.title}".trim(), ep.id)
                            },
                            modifier = Modifier.fillMaxWidth().onFocusChanged { focused = it.isFocused },
                        ) {
                            // Epizód-sor: sorszám (#n) – cím – időtartam és formátum.
                            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                // The number is the row's position within its season, not
                                // `ep.num`, so the third row always shows "#3".
                                Text(text = "#${i + 1}", style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.Bold,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.width(60.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(epTitle, style = MaterialTheme.typography.titleSmall,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    // `listOfNotNull` drops a null duration, so "45:00" and "mkv"
                                    // give "45:00 · MKV", and a null duration gives just "MKV".
                                    // Because the extension is never null, `meta` is empty only
                                    // when there is no duration and the extension is empty.
                                    val meta = listOfNotNull(ep.duration, ep.ext.uppercase()).joinToString(" · ")
                                    if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Fills whatever space the caller's modifier gives it and centers a spinner above the localized
 * loading text.
 */
@Composable
private fun LoadingBox(modifier: Modifier) {
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text(stringResource(R.string.loading), modifier = Modifier.padding(top = 12.dp))
    }
}

/** Hibaüzenet újrapróbálás gombbal. */
@Composable
private fun ErrorBox(message: String, modifier: Modifier, onRetry: () -> Unit) {
    // Shows a localized generic heading with the raw exception message underneath, and the button
    // calls `onRetry`, which the detail screen uses to increment `retry`.
    Column(modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.error_generic), style = MaterialTheme.typography.titleMedium)
        Text(message, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 6.dp))
        Button(onClick = onRetry, modifier = Modifier.padding(top = 12.dp)) { Text(stringResource(R.string.retry)) }
    }
}
