/*
 * Draws the main TV screen: a row of tab chips over the single pane chosen by model.homeTab, with
 * a stage label and progress bar while a refresh runs. Every pane reads and writes state on the
 * shared AppViewModel and opens other screens through onOpen. The four catalogue tabs show an
 * error or loading view instead of their pane until data exists. Each list pane gives initial
 * focus to one item through FocusOnce, using a flag the pane remembers, so focus is taken once per
 * visit and not again on scrolling or refiltering.
 */
package hu.dalrotix.foxplay.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import hu.dalrotix.foxplay.R
import hu.dalrotix.foxplay.data.Category

/**
 * Order matters: a chip's index is the homeTab value, and HomeScreen maps 0 to home, 1 to live, 2
 * to movies, 3 to series, 4 to radios, 5 to the wishlist and any other value to settings; indexes
 * 0..3 count as catalogue tabs.
 */
private val HOME_TABS = listOf(
    R.string.home_home, R.string.home_live, R.string.home_movies, R.string.home_series,
    R.string.home_radios, R.string.home_wishlist, R.string.home_settings,
)

/** Főképernyő: tabok (kezdőlap, élő TV, filmek, sorozatok, rádiók, kívánságlista, beállítások). */
@Composable
fun HomeScreen(model: AppViewModel, onOpen: (Screen) -> Unit) {
    // Requested once when HomeScreen enters composition; the requester is attached only to the
    // chip of the selected tab, so focus starts there, and after a tab change the new chip holds
    // the requester.
    val tabFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { tabFocus.requestFocus() }
    Column(Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 20.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            HOME_TABS.forEachIndexed { i, label ->
                FilterChip(
                    selected = model.homeTab == i,
                    onClick = { model.homeTab = i },
                    label = { Text(stringResource(label)) },
                    modifier = if (i == model.homeTab) Modifier.focusRequester(tabFocus) else Modifier,
                )
            }
        }
        if (model.refreshing) {
            // refreshStage 2 and 3 name the movie and series stages; any other value, including 0
            // or 1, shows the live stage text.
            val stage = when (model.refreshStage) {
                2 -> R.string.stage_movies
                3 -> R.string.stage_series
                else -> R.string.stage_live
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(stage), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.width(12.dp))
                LinearProgressIndicator(progress = { model.refreshProgress }, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(12.dp))
        // The catalogue tabs show loading / error until the first load gives them something.
        val catalogue = model.homeTab in 0..3
        // The branch order decides: an error wins over loading, but only while no channel is
        // loaded, so with channels present a failed refresh falls through to the loading view or
        // the normal pane. Tabs 4..6 never show either view.
        when {
            catalogue && model.error != null && model.channels.isEmpty() -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(model.error ?: "", Modifier.padding(top = 40.dp, bottom = 16.dp), color = MaterialTheme.colorScheme.error)
                Button(onClick = { model.refresh() }) { Text(stringResource(R.string.retry)) }
            }
            catalogue && model.loading -> Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                CircularProgressIndicator(Modifier.padding(top = 40.dp, bottom = 16.dp))
                Text(stringResource(R.string.loading), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            else -> when (model.homeTab) {
                0 -> HomePane(model, onOpen)
                // Only the live pane receives the list-size setting through LocalListSize; a
                // ChannelRow composed outside this provider uses the default of 2.
                1 -> CompositionLocalProvider(LocalListSize provides model.listSize) { LivePane(model, onOpen) }
                2 -> MoviesPane(model, onOpen)
                3 -> SeriesPane(model, onOpen)
                4 -> RadiosPane(model, onOpen)
                5 -> WishlistPane(model)
                else -> SettingsPane(model)
            }
        }
    }
}

/** Focuses [focus] the first time the item holding it is composed while the pane is open. */
@Composable
private fun FocusOnce(done: MutableState<Boolean>, focus: FocusRequester) {
    // done is remembered by the caller's pane, not by the item, so once set it stays true while
    // that pane is shown: an item scrolled out and back does not pull focus again. When the holder
    // of the flag leaves composition the flag is lost and the next composition focuses again. Call
    // this inside the item whose modifier carries the requester, so the requester is attached when
    // requestFocus runs.
    if (!done.value) LaunchedEffect(Unit) {
        done.value = true
        focus.requestFocus()
    }
}

@Composable
private fun EmptyText(res: Int) {
    Text(stringResource(res), Modifier.padding(top = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

// ---------- kezdőlap ----------
@Composable
private fun HomePane(model: AppViewModel, onOpen: (Screen) -> Unit) {
    val tileFocus = remember { FocusRequester() }
    val entered = remember { mutableStateOf(false) }
    // Lets the stored recent ids be resolved to channels; rebuilt only when a new channel list
    // instance arrives.
    val byId = remember(model.channels) { model.channels.associateBy { it.id } }
    // Keeps the order of recents and drops ids no longer in the channel list; not remembered, so
    // it is rebuilt on every recomposition.
    val recentChannels = model.recents.mapNotNull { byId[it] }
    val wp = model.watchPositions
    // Newest saved position first (the third value is the time of saving).
    val continueItems = remember(model.vodItems, model.seriesItems, wp) {
        val vods = model.vodItems.mapNotNull { v -> wp["v:${v.id}"]?.let { it.third to v } }
        val series = model.seriesItems.mapNotNull { s -> wp["s:${s.id}"]?.let { it.third to s } }
        (vods + series).sortedByDescending { it.first }.map { it.second }
    }
    // Each "recently added" row holds at most 30 items, in the order the comparator gives.
    val recentVod = remember(model.vodItems) { model.vodItems.sortedWith(VodAddedComparator()).take(30) }
    val recentSeries = remember(model.seriesItems) { model.seriesItems.sortedWith(SeriesAddedComparator()).take(30) }
    val rowArrangement = Arrangement.spacedBy(14.dp)
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (recentChannels.isNotEmpty()) item {
            SectionHeader(stringResource(R.string.row_recent_watched))
            // Built once outside the LazyRow and shared by all its items; Content(i) draws tile i.
            val tile = RecentChannelTile(recentChannels, model, tileFocus, onOpen)
            LazyRow(horizontalArrangement = rowArrangement) {
                // Each item also starts loadHomeChannelLogo for its channel when composed, and
                // again if a different channel lands at that index; only the first tile can take
                // the initial focus.
                items(recentChannels.size) { i ->
                    LaunchedEffect(recentChannels[i].id) { loadHomeChannelLogo(model, recentChannels[i]) }
                    with(tile) { Content(i) }
                    if (i == 0) FocusOnce(entered, tileFocus)
                }
            }
        }
        if (continueItems.isNotEmpty()) item {
            SectionHeader(stringResource(R.string.row_continue))
            val row = ContinueItemRow(continueItems, model, onOpen)
            LazyRow(horizontalArrangement = rowArrangement) {
                items(continueItems.size) { i -> with(row) { Content(i) } }
            }
        }
        if (recentVod.isNotEmpty()) item {
            SectionHeader(stringResource(R.string.row_recent_added) + " · " + stringResource(R.string.label_movies))
            val row = RecentVodItem(recentVod, model, onOpen)
            LazyRow(horizontalArrangement = rowArrangement) {
                items(recentVod.size) { i -> with(row) { Content(i) } }
            }
        }
        if (recentSeries.isNotEmpty()) item {
            SectionHeader(stringResource(R.string.row_recent_added) + " · " + stringResource(R.string.label_series))
            LazyRow(horizontalArrangement = rowArrangement) {
                items(recentSeries.size) { i -> RecentSeriesItem(i, recentSeries, model, onOpen) }
            }
        }
    }
}

// ---------- kategóriaválasztó + keresés ----------
/** The current category as a row; OK opens the list of [entries] (key, name, count text). */
@Composable
private fun CategoryPicker(entries: List<Triple<String, String, String>>, selected: String, onSelect: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // Falls back to the first entry when selected matches no key, for example a category id no
    // longer present; both callers in this file always add the "all" entry first, since first()
    // throws on an empty list.
    val cur = entries.firstOrNull { it.first == selected } ?: entries.first()
    TvListItem(
        label = cur.second,
        modifier = Modifier.width(320.dp),
        trailing = { CategoryPickerCountText(cur.third)() },
        onClick = { open = true },
    )
    if (open) {
        // Remembered inside the open branch, so they are discarded when the dialog closes and
        // every opening focuses the first entry again.
        val firstFocus = remember { FocusRequester() }
        val entered = remember { mutableStateOf(false) }
        // Picking an entry closes the dialog before reporting the key; a dismiss request closes it
        // without a selection.
        val picker = CategoryPickerItems(entries, firstFocus) { open = false; onSelect(it) }
        Dialog(onDismissRequest = { open = false }) {
            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface) {
                // Capped at 560 dp tall, so longer category lists scroll inside the dialog.
                LazyColumn(Modifier.width(440.dp).heightIn(max = 560.dp).padding(8.dp)) {
                    items(entries.size) { i ->
                        picker(this, i)
                        if (i == 0) FocusOnce(entered, firstFocus)
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerAndSearch(
    entries: List<Triple<String, String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    query: String,
    onQuery: (String) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        CategoryPicker(entries, selected, onSelect)
        Spacer(Modifier.width(16.dp))
        OutlinedTextField(
            query, onQuery, Modifier.weight(1f),
            placeholder = { Text(stringResource(R.string.search_hint)) },
            singleLine = true,
        )
    }
}

// ---------- élő TV ----------
@Composable
private fun LivePane(model: AppViewModel, onOpen: (Screen) -> Unit) {
    // The query survives activity recreation through rememberSaveable; the edit-mode id uses plain
    // remember and starts as null.
    var query by rememberSaveable { mutableStateOf("") }
    val editingIdState = remember { mutableStateOf<String?>(null) }
    val entryFocus = remember { FocusRequester() }
    val entered = remember { mutableStateOf(false) }
    val cat = model.liveCat
    // All channels in the saved order; recomputed only when the channel list or the order value
    // changes.
    val orderedAll = remember(model.channels, model.channelOrder) { applyChannelOrder(model.channels, model.channelOrder) }
    // Filters by the picked category, then by the search text. Favourites keep the saved channel
    // order, recents keep the recents order. A search drops rows for which separatorLabel is not
    // null and matches display names case-insensitively: " news " is trimmed to "news" and matches
    // "World News". The keys are compared by equality, so a change to favourites or recents is
    // seen only when the model hands out a new collection.
    val searched = remember(orderedAll, cat, model.favorites, model.recents, query) {
        val inCat = when (cat) {
            "" -> orderedAll
            "__fav__" -> orderedAll.filter { it.id in model.favorites }
            "__recent__" -> orderedAll.associateBy { it.id }.let { m -> model.recents.mapNotNull { m[it] } }
            else -> orderedAll.filter { it.categoryId == cat }
        }
        val q = query.trim()
        if (q.isEmpty()) inCat
        else inCat.filter { separatorLabel(it.name) == null && displayChannelName(it.name).contains(q, ignoreCase = true) }
    }
    // The list opens at the channel watched last, which takes the focus.
    val entryId = model.lastWatchedChannelId ?: model.recents.firstOrNull()
    // -1 when the entry channel is not in the filtered list; the list then starts at the top and
    // no row takes the entry focus. The initial index is used only when the list state is first
    // created, so later filtering does not scroll.
    val entryIdx = searched.indexOfFirst { it.id == entryId }
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = entryIdx.coerceAtLeast(0))
    // The result of ClearMovingChannelOnDispose is what DisposableEffect runs when the pane leaves
    // composition, for example on a tab change.
    DisposableEffect(Unit) { ClearMovingChannelOnDispose(model) }
    // Back ends edit or move mode.
    BackHandler(enabled = model.movingChannelId != null || liveTabEditingId(editingIdState) != null) {
        setLiveTabEditingId(editingIdState, null)
        model.movingChannelId = null
    }

    // Rows for which separatorLabel is not null are not counted, so the "all" count is the sum of
    // the remaining channels per category and can be smaller than the channel list; a category
    // with none of them shows 0.
    val counts = remember(model.channels) {
        model.channels.filter { separatorLabel(it.name) == null }.groupingBy { it.categoryId }.eachCount()
    }
    val entries = buildList {
        add(Triple("", stringResource(R.string.cat_all), stringResource(R.string.cat_count, counts.values.sum())))
        // The favourite and recent counts are the sizes of the stored collections, not of the
        // filtered rows.
        add(Triple("__fav__", stringResource(R.string.cat_favorites), stringResource(R.string.cat_count, model.favorites.size)))
        add(Triple("__recent__", stringResource(R.string.row_recent_watched), stringResource(R.string.cat_count, model.recents.size)))
        model.liveCategories.forEach { c ->
            add(Triple(c.id, c.name, stringResource(R.string.cat_count, counts[c.id] ?: 0)))
        }
    }
    Column(Modifier.fillMaxSize()) {
        PickerAndSearch(entries, cat, { model.liveCat = it }, query, { query = it })
        // Move mode takes precedence over edit mode for the hint text.
        val hint = when {
            model.movingChannelId != null -> R.string.hint_move
            liveTabEditingId(editingIdState) != null -> R.string.hint_edit
            else -> R.string.hint_idle
        }
        Text(
            stringResource(hint), Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
        )
        if (searched.isEmpty()) {
            EmptyText(R.string.empty_list)
        } else {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                // Keyed by channel id so remembered row state follows its channel when rows move;
                // ids must be unique, since LazyColumn throws on duplicate keys.
                items(searched.size, key = { searched[it].id }) { i ->
                    ChannelListItem(
                        index = i,
                        searched = searched,
                        vm = model,
                        selectedCatModel = model,
                        orderedAll = orderedAll,
                        movingId = model.movingChannelId,
                        editingIdState = editingIdState,
                        entryIdx = entryIdx,
                        entryFocus = entryFocus,
                        onOpen = onOpen,
                    )
                    if (i == entryIdx) FocusOnce(entered, entryFocus)
                }
            }
        }
    }
}

// ---------- filmek ----------
@Composable
private fun MoviesPane(model: AppViewModel, onOpen: (Screen) -> Unit) = CatalogPane(
    model.vodItems, model.vodCategories, model.vodCat, { model.vodCat = it },
    R.string.cat_all_movies, R.string.cat_count_movies, { it.categoryId },
    { it, q -> it.name.contains(q, ignoreCase = true) || model.displayTitleVod(it).contains(q, ignoreCase = true) },
) { searched, gridFocus, entered ->
    val content = VodGridItemContent(searched, model, searched, gridFocus, onOpen)
    // Each helper receives searched to map an index to its item; the lambdas passed read the item
    // id as key and give a one-cell span.
    items(
        count = searched.size,
        key = VodGridKeyAt({ it.id }, searched),
        span = VodGridSpanAt({ GridItemSpan(1) }, searched),
        contentType = VodGridContentTypeAt(VodGridNoContentType, searched),
    ) { i ->
        content(this, i)
        // Only the first poster takes the initial focus, once per visit to the tab.
        if (i == 0) FocusOnce(entered, gridFocus)
    }
}

// ---------- sorozatok ----------
@Composable
private fun SeriesPane(model: AppViewModel, onOpen: (Screen) -> Unit) = CatalogPane(
    model.seriesItems, model.seriesCategories, model.seriesCat, { model.seriesCat = it },
    R.string.cat_all_series, R.string.cat_count_series, { it.categoryId },
    { it, q -> it.name.contains(q, ignoreCase = true) || model.displayTitleSeries(it).contains(q, ignoreCase = true) },
) { searched, gridFocus, entered ->
    val content = SeriesTabItemContent(searched, model, searched, gridFocus, onOpen)
    // Same wiring as the movie grid, using the series helpers; the span lambda here takes two
    // arguments.
    items(
        count = searched.size,
        key = SeriesTabKey({ it.id }, searched),
        span = SeriesTabSpan({ _, _ -> GridItemSpan(1) }, searched),
        contentType = SeriesTabContentType(SeriesTabNoContentType, searched),
    ) { i ->
        content(this, i)
        if (i == 0) FocusOnce(entered, gridFocus)
    }
}

/** The movie and series tabs: category picker with counts, search, and the poster grid. */
@Composable
private fun <T> CatalogPane(
    all: List<T>,
    categories: List<Category>,
    cat: String,
    onCat: (String) -> Unit,
    allLabel: Int,
    countLabel: Int,
    categoryOf: (T) -> String,
    matches: (T, String) -> Boolean,
    grid: LazyGridScope.(searched: List<T>, gridFocus: FocusRequester, entered: MutableState<Boolean>) -> Unit,
) {
    // Query, focus requester and focus flag belong to this call, so the movie and series tabs each
    // keep their own; the flag survives category and search changes, so refiltering does not pull
    // focus from the search field.
    var query by rememberSaveable { mutableStateOf("") }
    val gridFocus = remember { FocusRequester() }
    val entered = remember { mutableStateOf(false) }
    // An empty cat means every category, and a blank trimmed query matches everything. Only all,
    // cat and query are keys, so a change seen only by categoryOf or matches does not refilter
    // until one of them changes.
    val searched = remember(all, cat, query) {
        val q = query.trim()
        all.filter { (cat.isEmpty() || categoryOf(it) == cat) && (q.isEmpty() || matches(it, q)) }
    }
    // Counts every item by category; the "all" entry simply uses all.size.
    val counts = remember(all) { all.groupingBy(categoryOf).eachCount() }
    val entries = buildList {
        add(Triple("", stringResource(allLabel), stringResource(countLabel, all.size)))
        categories.forEach { c ->
            add(Triple(c.id, c.name, stringResource(countLabel, counts[c.id] ?: 0)))
        }
    }
    Column(Modifier.fillMaxSize()) {
        PickerAndSearch(entries, cat, onCat, query, { query = it })
        Spacer(Modifier.height(12.dp))
        // An empty result replaces the grid with a message, so no grid item and no focus target
        // are composed.
        if (searched.isEmpty()) {
            EmptyText(R.string.empty_list)
        } else {
            // Columns are at least 140 dp wide: with 16 dp spacing a 936 dp wide pane holds (936 +
            // 16) / (140 + 16) = 6 columns, each stretched to share the width.
            LazyVerticalGrid(
                GridCells.Adaptive(140.dp), Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) { grid(searched, gridFocus, entered) }
        }
    }
}

// ---------- rádiók ----------
@Composable
private fun RadiosPane(model: AppViewModel, onOpen: (Screen) -> Unit) {
    val radioFirstFocus = remember { FocusRequester() }
    val entered = remember { mutableStateOf(false) }
    val radios = model.radios
    // With no stations the pane shows only a message and returns before the grid is composed.
    if (radios.isEmpty()) {
        EmptyText(R.string.radios_empty)
        return
    }
    LazyVerticalGrid(
        GridCells.Adaptive(170.dp), Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        items(radios.size) { i ->
            RadioGridItem(i, radios, model, radioFirstFocus, onOpen)
            if (i == 0) FocusOnce(entered, radioFirstFocus)
        }
    }
}

// ---------- kívánságlista ----------
@Composable
private fun WishlistPane(model: AppViewModel) {
    var wish by rememberSaveable { mutableStateOf("") }
    // Reloads the wish list every time this tab enters composition.
    LaunchedEffect(Unit) { model.loadWishes() }
    Column(Modifier.fillMaxSize()) {
        Text(stringResource(R.string.wish_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        Text(
            stringResource(R.string.wish_hint), Modifier.padding(top = 4.dp, bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                wish, { wish = it }, Modifier.width(480.dp),
                placeholder = { Text(stringResource(R.string.wish_placeholder)) },
                singleLine = true,
            )
            Spacer(Modifier.width(12.dp))
            // Disabled while a wish request is busy; the field is cleared as soon as addWish is
            // called, whatever its outcome.
            Button(onClick = { model.addWish(wish); wish = "" }, enabled = !model.wishBusy) {
                Text(stringResource(R.string.wish_add))
            }
        }
        // Shown while the model reports that the wish limit was reached.
        if (model.wishLimitHit) {
            Text(stringResource(R.string.wish_limit), Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error)
        }
        if (model.wishes.isEmpty()) {
            EmptyText(R.string.wish_empty)
        } else {
            val row = WishlistItemContent(model)
            LazyColumn(Modifier.fillMaxSize().padding(top = 8.dp)) {
                items(model.wishes.size) { i -> row(this, i) }
            }
        }
    }
}

// ---------- beállítások ----------
@Composable
private fun InfoLine(label: Int, value: String) {
    Row(Modifier.padding(horizontal = 6.dp, vertical = 2.dp)) {
        Text(stringResource(label), Modifier.width(220.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

@Composable
private fun HintText(res: Int) {
    Text(
        stringResource(res), Modifier.padding(horizontal = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
    )
}

@Composable
private fun SettingsPane(model: AppViewModel) {
    val ctx = LocalContext.current
    // Read once when the pane enters composition; a null versionName shows as an empty line.
    val version = remember { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "" }
    var deviceCode by remember { mutableStateOf("") }
    // The device code stays empty until prefs.deviceCode() returns, then the pane recomposes with
    // it.
    LaunchedEffect(Unit) { deviceCode = model.prefs.deviceCode() }
    var pinDialog by remember { mutableStateOf(false) }
    val info = model.accountInfo
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        SectionHeader(stringResource(R.string.settings_account))
        // Mode "m3u" selects the list label; any other mode, or no account at all, shows the
        // portal label.
        Text(
            stringResource(if (model.account?.mode == "m3u") R.string.settings_mode_m3u else R.string.settings_mode_xc),
            Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
        // The account block appears only when the account info carries a username.
        if (info.username.isNotEmpty()) {
            InfoLine(R.string.account_username, info.username)
            // Status "active" in any letter case reads as active; every other value reads as
            // expired.
            InfoLine(
                R.string.account_status,
                stringResource(if (info.status.equals("active", ignoreCase = true)) R.string.account_active else R.string.account_expired)
            )
            // expiry is in epoch seconds, and 0 or less hides the line. Days left use whole-day
            // integer division and never drop below 0: 10.5 days ahead shows 10, a past date shows
            // 0. The date uses the device's default locale and time zone.
            if (info.expiry > 0) {
                val date = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                    .format(java.util.Date(info.expiry * 1000))
                val days = ((info.expiry * 1000 - System.currentTimeMillis()) / 86_400_000L).coerceAtLeast(0)
                InfoLine(R.string.account_expires, date + " · " + stringResource(R.string.account_days_left, days))
            }
            InfoLine(R.string.account_max_conn, info.maxConnections.toString())
            InfoLine(R.string.account_type, stringResource(if (info.isTrial) R.string.account_type_trial else R.string.account_type_official))
        }

        SectionHeader(stringResource(R.string.settings_device_code))
        Text(
            deviceCode, Modifier.padding(horizontal = 6.dp),
            fontSize = 28.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary
        )

        SectionHeader(stringResource(R.string.settings_list_size))
        // SettingsSizeRow and LiveDelayOptions return something callable that is invoked at once;
        // ParentalButtonLabel's result is called with the button's RowScope.
        SettingsSizeRow(model)()
        HintText(R.string.list_size_hint)

        SectionHeader(stringResource(R.string.settings_live_delay))
        LiveDelayOptions(model)()
        HintText(R.string.live_delay_hint)

        SectionHeader(stringResource(R.string.settings_parental))
        HintText(if (model.parentalOn) R.string.parental_on_desc else R.string.parental_off_desc)
        Button(onClick = { pinDialog = true }, modifier = Modifier.padding(4.dp)) { ParentalButtonLabel(model)(this) }

        SectionHeader(stringResource(R.string.settings_actions))
        Row(Modifier.padding(4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // SettingsRefreshAction and SettingsLogoutAction supply the click handlers themselves.
            Button(onClick = SettingsRefreshAction(model)) { Text(stringResource(R.string.settings_refresh)) }
            Button(onClick = SettingsLogoutAction(model)) { Text(stringResource(R.string.settings_logout)) }
        }

        SectionHeader(stringResource(R.string.settings_version))
        Text(version, Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
    // Composed after the Column as a separate dialog; closing it removes it from composition, so
    // its PIN text starts empty the next time.
    if (pinDialog) ParentalPinDialog(model) { pinDialog = false }
}

/** PIN prompt of the parental lock: a new PIN to switch it on, the stored one to switch it off. */
@Composable
private fun ParentalPinDialog(model: AppViewModel, onClose: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // The direction is taken from parentalOn at composition and passed to setParental along with
    // the typed PIN.
    val enable = !model.parentalOn
    // setParental answers through its callback: true closes the dialog, false keeps it open and
    // shows the wrong-PIN line; the cancel button and a dismiss request close it without calling
    // the model.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { model.setParental(enable, pin) { ok -> if (ok) onClose() else wrong = true } }) {
                Text(stringResource(R.string.ok))
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.parental_cancel)) } },
        title = { Text(stringResource(if (enable) R.string.parental_set_pin else R.string.parental_enter_pin)) },
        text = {
            Column {
                // Any edit clears the wrong-PIN message; the input is masked and the keyboard is
                // numeric.
                OutlinedTextField(
                    pin, { pin = it; wrong = false },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (wrong) {
                    Text(stringResource(R.string.parental_wrong_pin), Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error)
                }
            }
        },
    )
}
