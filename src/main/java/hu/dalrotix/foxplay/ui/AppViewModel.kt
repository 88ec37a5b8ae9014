/*
 * Holds the app's UI state: catalog lists, settings copied from Prefs flows, and extras fetched
 * from the portal (logos, EPG, Hungarian titles, radio, messages, wishes, updates). Catalog data
 * enters through setLive/setVod/setSeries into the raw* fields. The applyParental* methods then
 * drop adult names, and for live TV finalizeChannels applies the admin order and hidden list,
 * which yields the observable lists the UI reads. Most lazy loaders share one pattern: skip a key
 * already in its state map, claim it in an in-flight set under a lock, fetch, store the result
 * (even an empty one), then release the key. The top-level helpers classify, clean and sort
 * channel and title names.
 */
package hu.dalrotix.foxplay.ui

import android.app.Application
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import hu.dalrotix.foxplay.FoxPlayApp
import hu.dalrotix.foxplay.data.Account
import hu.dalrotix.foxplay.data.AccountInfo
import hu.dalrotix.foxplay.data.CatalogCache
import hu.dalrotix.foxplay.data.Category
import hu.dalrotix.foxplay.data.Channel
import hu.dalrotix.foxplay.data.ContentSource
import hu.dalrotix.foxplay.data.EpgEntry
import hu.dalrotix.foxplay.data.Prefs
import hu.dalrotix.foxplay.data.RadioStation
import hu.dalrotix.foxplay.data.SeriesItem
import hu.dalrotix.foxplay.data.VodItem
import hu.dalrotix.foxplay.data.httpGet
import hu.dalrotix.foxplay.data.urlEnc
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import hu.dalrotix.foxplay.ui.setParental as setParentalRules
import org.json.JSONObject

// ---------- app shell ----------
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * The cast throws ClassCastException unless the Application subclass is FoxPlayApp; the prefs
     * and HTTP client are shared with it.
     */
    private val fox = app as FoxPlayApp
    val prefs: Prefs = fox.prefs
    val http: OkHttpClient = fox.http

    // egyedi eszkoz-azonosito (a portal /api/device hivasahoz)
    val hwId: String = try {
        // Falls back to an empty string when the setting is null or the lookup throws; the value
        // is sent as the hw query parameter of the device poll.
        Settings.Secure.getString(
            app.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""
    } catch (e: Exception) { "" }

    internal val cache = CatalogCache(app)

    var accountLoaded by mutableStateOf(false); internal set
    internal var lastAccount: Account? = null
    // a verziocsekk csak egyszer fut
    internal var updateChecked = false

    var account by mutableStateOf<Account?>(null); internal set
    var source by mutableStateOf<ContentSource?>(null); internal set
    var loading by mutableStateOf(false); internal set
    var error by mutableStateOf<String?>(null); private set
    /**
     * refreshing stays true for the whole refresh coroutine, while loading is raised only when no
     * channels exist yet, so a reload over existing data does not blank the screen.
     */
    var refreshing by mutableStateOf(false); private set
    var refreshProgress by mutableStateOf(0f); internal set
    var refreshStage by mutableStateOf(0); internal set

    /**
     * These public lists are the filtered views; they are written only by the applyParental*
     * methods, which derive them from the raw* fields.
     */
    var liveCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var channels by mutableStateOf<List<Channel>>(emptyList()); private set
    var vodCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var vodItems by mutableStateOf<List<VodItem>>(emptyList()); private set
    var seriesCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var seriesItems by mutableStateOf<List<SeriesItem>>(emptyList()); private set
    /**
     * This and the other fields set in init mirror Prefs flows, so a local write is replaced by
     * the next emission of the matching flow.
     */
    var favorites by mutableStateOf<Set<String>>(emptySet()); internal set
    var recents by mutableStateOf<List<String>>(emptyList()); internal set
    var accountExpiry by mutableStateOf(0L); internal set
    var accountInfo by mutableStateOf(AccountInfo()); internal set
    var watchPositions by mutableStateOf<Map<String, Triple<Long, Long, Long>>>(emptyMap()); internal set
    var homeTab by mutableStateOf(0)
    var liveCat by mutableStateOf("")
    var vodCat by mutableStateOf("")
    var seriesCat by mutableStateOf("")
    var lastWatchedChannelId by mutableStateOf<String?>(null)
    var movingChannelId by mutableStateOf<String?>(null)   // mozgatasi mod alatt allo csatorna
    var movingListIds: List<String> = emptyList()

    /**
     * The 1..4 and 1..3 ranges are kept by coerceIn in updateListSize and updateLiveDelay.
     */
    var listSize by mutableStateOf(2); internal set       // 1..4
    var liveDelay by mutableStateOf(2); internal set      // 1..3
    var parentalOn by mutableStateOf(false); internal set    // szulo-zar

    // nyers (szures-elotti) adat, a szulo-zar bekapcsolas-valtasahoz
    internal var rawLiveCats: List<Category> = emptyList()
    /**
     * Already cleared of junk and country-separator rows by setLive, but not yet
     * parental-filtered, so the filter can be switched either way without refetching.
     */
    internal var rawChannels: List<Channel> = emptyList()
    internal var rawVodCats: List<Category> = emptyList()
    internal var rawVod: List<VodItem> = emptyList()
    internal var rawSeriesCats: List<Category> = emptyList()
    internal var rawSeries: List<SeriesItem> = emptyList()
    // admin csatorna-sorrend + elrejtes ({names:[...], hidden:[...]})
    private var adminOrder: List<String> = emptyList()
    /**
     * Both admin fields hold orderKey-normalised names, matching the keys finalizeChannels
     * computes for each channel.
     */
    private var adminHidden: Set<String> = emptySet()
    // hianyzo csatorna-logok: nev -> logo, portal api/channel-logo
    val chLogos = mutableStateMapOf<String, String>()
    /**
     * Guarded with synchronized because callers add keys on their own thread while the launched
     * coroutine removes them.
     */
    private val logoInFlight = mutableSetOf<String>()
    // TS-t preferalo csatornak
    var tsPrefChannels by mutableStateOf<Set<String>>(emptySet()); internal set
    /**
     * Writes to Prefs only when the requested state differs from the mirrored set; tsPrefChannels
     * itself changes once the Prefs flow emits.
     */
    fun setTsPreferred(id: String, on: Boolean) {
        val current = id in tsPrefChannels
        if (on == current) return
        viewModelScope.launch { prefs.setTsPref(id, on) }
    }

    // döccenés-bejelentés a portálnak
    fun reportStutter(channelName: String, action: String) {
        viewModelScope.launch {
            try {
                val code = prefs.deviceCode()
                val body = JSONObject()
                    .put("code", code).put("channel", channelName).put("action", action)
                    .toString()
                val req = Request.Builder()
                    .url("$portalUrl/api/stutter")
                    .header("User-Agent", "FoxPlay/1.0")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                    .build()
                // execute() blocks, so it runs on the IO dispatcher; close() releases the
                // connection because the body is never read.
                withContext(Dispatchers.IO) { http.newCall(req).execute().close() }
            } catch (e: Exception) { /* best effort */ }
        }
    }
    // rádióállomások (/api/radios) + jelenlegi szám
    var radios by mutableStateOf<List<RadioStation>>(emptyList()); private set
    /**
     * Keyed by stream URL; the value is the last title the portal reported for that station.
     */
    val radioNow = mutableStateMapOf<String, String>()
    private val radioNowInFlight = mutableSetOf<String>()
    // verziócsekk eredménye (null ha naprakész)
    var updateVersion by mutableStateOf<String?>(null); private set
    /**
     * Also acts as a busy flag: startAppUpdate refuses to start while it is non-null.
     */
    var updateProgress by mutableStateOf<Float?>(null); private set   // null = nincs letöltés
    /**
     * Set only when the portal reports a newer versionCode; while empty, startAppUpdate does
     * nothing.
     */
    private var updateUrl = ""
    // felhasznalo-uzenet (/api/device eszkoz-uzenet + gmsg): Triple(azonosito, cim, szoveg)
    var userMessage by mutableStateOf<Triple<String, String, String>?>(null); private set
    var channelOrder by mutableStateOf<List<String>>(emptyList()); internal set
    // csatorna-id → jelenlegi műsor (null: nincs adat)
    val nowEpg = mutableStateMapOf<String, EpgEntry?>()
    private val epgInFlight = mutableSetOf<String>()
    // magyar címek a portal /api/title-hu végpontjáról
    val huTitles = mutableStateMapOf<String, String>()   // kulcs: "v:<id>"/"s:<id>" → magyar cím
    val huPlots = mutableStateMapOf<String, String>()    // ugyanaz → magyar szinopszis
    val huTmdbIds = mutableStateMapOf<String, String>()  // sorozat → TMDB-id (évad-betöltés kulcsa)
    val huPosters = mutableStateMapOf<String, String>()  // hiányzó borítók
    val huEpisodes = mutableStateMapOf<String, Map<Int, String>>() // "s:<id>:<évad>" → {epizód# → cím}
    private val titleInFlight = mutableSetOf<String>()
    private val episodesInFlight = mutableSetOf<String>()

    /**
     * Each portal request here appends its path to this value when it is built, so a new value
     * only affects later requests, including the next device-poll round.
     */
    internal var portalUrl = "https://portal.example"

    // ---- kívánságlista (/api/wishes) ----
    var wishes by mutableStateOf<List<Triple<Long, String, Boolean>>>(emptyList()); private set
    /**
     * Blocks a second addWish while one POST is running.
     */
    var wishBusy by mutableStateOf(false); private set
    /**
     * True when the last wish POST was answered with HTTP 429.
     */
    var wishLimitHit by mutableStateOf(false); private set

    /**
     * Every collector runs for the view model's lifetime in viewModelScope, keeping the mirrored
     * fields in step with Prefs.
     */
    init {
        viewModelScope.launch { prefs.favorites.collect { favorites = it } }
        viewModelScope.launch { prefs.recents.collect { recents = it } }
        viewModelScope.launch { prefs.channelOrder.collect { channelOrder = it } }
        viewModelScope.launch { prefs.portal.collect(PortalUrlCollector(this@AppViewModel)) }
        viewModelScope.launch { prefs.watchPositions.collect { watchPositions = it } }
        viewModelScope.launch { prefs.listSize.collect { listSize = it } }
        viewModelScope.launch { prefs.tsPrefChannels.collect { tsPrefChannels = it } }
        viewModelScope.launch { prefs.liveDelay.collect { liveDelay = it } }
        viewModelScope.launch {
            // Re-filters only on a real change; parentalOn is assigned first because the apply
            // methods read it.
            prefs.parentalOn.collect { on ->
                if (on != parentalOn) {
                    parentalOn = on
                    applyParentalLive(); applyParentalVod(); applyParentalSeries()
                }
            }
        }
        // /api/device üzenet-poll percenként
        viewModelScope.launch {
            // The device code is read once, and the loop reuses it for every poll.
            val code = prefs.deviceCode()
            // Runs until viewModelScope is cancelled; the delay outside the try is where
            // cancellation ends the loop.
            while (true) {
                try {
                    val body = httpGet(http, "$portalUrl/api/device/${urlEnc(code)}?hw=${urlEnc(hwId)}")
                    val j = JSONObject(body)
                    val devId = j.optString("message_id")
                    val devTxt = j.optString("message_text")
                    val gmId = j.optString("gmsg_id")
                    val gmTxt = j.optString("gmsg_text")
                    // 1) eszköz-üzenet előbb
                    var shown = false
                    // A message already on screen is never replaced, and an id equal to the last
                    // dismissed one is skipped; for example, after dismissing device message 42, a
                    // poll returning message_id 42 shows nothing.
                    if (userMessage == null && devId.isNotBlank() && devTxt.isNotBlank()) {
                        if (devId != prefs.lastDevMsgId()) {
                            userMessage = Triple("d:$devId", j.optString("message_title"), devTxt)
                            shown = true
                        }
                    }
                    // 2) csak ha nincs eszköz-üzenet: gmsg
                    if (!shown && userMessage == null && gmId.isNotBlank() && gmTxt.isNotBlank()) {
                        if (gmId != prefs.lastMsgId()) {
                            userMessage = Triple("g:$gmId", j.optString("gmsg_title"), gmTxt)
                        }
                    }
                } catch (e: Exception) { }
                delay(60_000)
            }
        }
        // bejelentkezett fiok figyelese
        viewModelScope.launch { prefs.account.collect(AccountCollector(this@AppViewModel, viewModelScope)) }
    }

    /**
     * Clamps before showing the value, so 7 becomes 4 and 0 becomes 1.
     */
    fun updateListSize(v: Int) {
        listSize = v.coerceIn(1, 4)
        viewModelScope.launch { prefs.setListSize(v) }
    }

    /**
     * Clamped to 1..3, so 5 becomes 3.
     */
    fun updateLiveDelay(v: Int) {
        liveDelay = v.coerceIn(1, 3)
        viewModelScope.launch { prefs.setLiveDelay(v) }
    }

    /**
     * Categories whose names are junk are dropped, and so is every channel in them, even a channel
     * with a normal name; channels that are themselves junk or a country separator row such as "==
     * HUNGARY ==" also go.
     */
    internal fun setLive(cats: List<Category>, chs: List<Channel>) {
        val junk = cats.filter { isJunkName(it.name) }.map { it.id }.toSet()
        rawLiveCats = cats.filter { it.id !in junk }
        rawChannels = chs.filter {
            it.categoryId !in junk && !isJunkName(it.name) && !isCountrySeparator(it.name)
        }
        applyParentalLive()
    }

    /**
     * Items are sorted newest first by their added value before parental filtering; series use the
     * same order.
     */
    internal fun setVod(cats: List<Category>, items: List<VodItem>) {
        rawVodCats = cats
        rawVod = items.sortedByDescending { it.added }
        applyParentalVod()
    }

    internal fun setSeries(cats: List<Category>, items: List<SeriesItem>) {
        rawSeriesCats = cats
        rawSeries = items.sortedByDescending { it.added }
        applyParentalSeries()
    }

    /**
     * First removes channels whose orderKey is in adminHidden. It then walks adminOrder, emitting
     * all still-unplaced channels for each key, and turns each "##" entry into a header row placed
     * before the next non-empty group. Unlisted channels follow in source order. Example: order
     * ["##Sport", "m4 sport"] with channels A (M4 Sport) and B yields [Sport header, A, B].
     */
    private fun finalizeChannels(list: List<Channel>): List<Channel> {
        var src = list
        if (adminHidden.isNotEmpty()) {
            src = src.filter { orderKey(it.name) !in adminHidden }
        }
        // With no admin order nothing is reordered and no headers are made, so the hidden-filtered
        // list is returned as is.
        if (adminOrder.isEmpty() || src.isEmpty()) return src
        val byKey = HashMap<String, MutableList<Channel>>()
        for (ch in src) {
            // Channels whose names normalise to the same key share one group, so they move
            // together and keep their relative order.
            byKey.getOrPut(orderKey(ch.name)) { ArrayList() }.add(ch)
        }
        val placed = HashSet<String>()
        // The extra capacity leaves room for header rows beyond the channel count.
        val out = ArrayList<Channel>(src.size + 8)
        // "##" bejegyzesek: fejlec a kovetkezo nem ures csoport ele
        val pendingHeaders = ArrayList<String>()
        // Header ids are hdr0, hdr1 and so on, restarting at zero on every call.
        var headerIndex = 0
        fun header(title: String, categoryId: String) =
            Channel("hdr${headerIndex++}", "\u2605\u2605 $title \u2605\u2605", "", categoryId, "", "", 0, false)
        for (key in adminOrder) {
            if (key.startsWith("##")) {
                pendingHeaders.add(key.drop(2).trim())
                continue
            }
            // If a key appears twice in the order, its second group is empty, and any headers
            // before it wait for the next non-empty group.
            val group = byKey[key]?.filter { it.id !in placed } ?: emptyList()
            if (group.isNotEmpty()) {
                // A header takes the category id of the group it precedes, so category filtering
                // keeps it beside its channels.
                for (title in pendingHeaders) out.add(header(title, group.first().categoryId))
                pendingHeaders.clear()
                for (ch in group) {
                    out.add(ch)
                    placed.add(ch.id)
                }
            }
        }
        // Headers with no later group go at the end with the last emitted row's category, or an
        // empty id when nothing was emitted.
        for (title in pendingHeaders) {
            out.add(header(title, out.lastOrNull()?.categoryId ?: ""))
        }
        for (ch in src) {
            if (ch.id !in placed) out.add(ch)
        }
        return out
    }

    /**
     * JSONObject(raw) throws before either field is assigned, so invalid JSON returns false and
     * keeps the previous order. A missing names or hidden array yields an empty list or set.
     */
    internal fun parseAdminOrder(raw: String): Boolean = try {
        val j = JSONObject(raw)
        val names = j.optJSONArray("names")
        val hidden = j.optJSONArray("hidden")
        adminOrder = (0 until (names?.length() ?: 0)).map { i ->
            val s = names!!.getString(i)
            // Example: "## Sport " becomes "##Sport", and "HU | M4 Sport HD" becomes "m4 sport hd"
            // through orderKey.
            if (s.startsWith("##")) "##" + s.drop(2).trim() else orderKey(s)
        }
        adminHidden = (0 until (hidden?.length() ?: 0)).map { i ->
            orderKey(hidden!!.getString(i))
        }.toSet()
        true
    } catch (e: Exception) { false }

    /**
     * A blank URL or one ending in /fg.png counts as having no real logo, which makes the channel
     * eligible for the portal lookup.
     */
    private fun isPlaceholderLogo(url: String): Boolean =
        url.isBlank() || url.endsWith("/fg.png")

    /**
     * Uses the provider's logo when it is real, otherwise a non-empty portal logo for the
     * normalised name, and finally the provider value.
     */
    fun displayLogo(ch: Channel): String =
        if (!isPlaceholderLogo(ch.logo)) ch.logo
        else chLogos[orderKey(ch.name)]?.takeIf { it.isNotEmpty() } ?: ch.logo

    /**
     * Separator rows and channels with real logos are skipped; once a name has any entry in
     * chLogos, even an empty one, it is never requested again.
     */
    fun loadChannelLogo(ch: Channel) {
        if (!isPlaceholderLogo(ch.logo)) return
        if (separatorLabel(ch.name) != null) return
        val key = orderKey(ch.name)
        if (chLogos.containsKey(key)) return
        synchronized(logoInFlight) {
            if (!logoInFlight.add(key)) return
        }
        viewModelScope.launch {
            var logo = ""
            try {
                logo = JSONObject(httpGet(http, "$portalUrl/api/channel-logo?name=${urlEnc(ch.name)}"))
                    .optString("logo")
            } catch (e: Exception) { }
            // An empty string is stored on failure, so a failed name is not retried during this
            // view model's life.
            chLogos[key] = logo
            synchronized(logoInFlight) { logoInFlight.remove(key) }
        }
    }

    /**
     * There is no cache check, so each call can refresh the title; only concurrent requests for
     * the same URL are merged, and a failure keeps the previous title.
     */
    fun loadRadioNow(st: RadioStation) {
        val key = st.url
        synchronized(radioNowInFlight) {
            if (!radioNowInFlight.add(key)) return
        }
        viewModelScope.launch {
            try {
                val j = JSONObject(httpGet(http, "$portalUrl/api/radio-now?url=${urlEnc(st.url)}"))
                radioNow[key] = j.optString("title")
            } catch (e: Exception) { }
            synchronized(radioNowInFlight) { radioNowInFlight.remove(key) }
        }
    }

    /**
     * Only stations with both a name and a URL are kept; a missing array or any error leaves the
     * current list unchanged.
     */
    fun fetchRadios() {
        viewModelScope.launch {
            try {
                val arr = JSONObject(httpGet(http, "$portalUrl/api/radios")).optJSONArray("stations")
                    ?: return@launch
                radios = (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    val name = o.optString("name")
                    val url = o.optString("url")
                    if (name.isBlank() || url.isBlank()) null
                    else RadioStation(name, url, o.optString("logo"))
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * The raw JSON is persisted only after it parses, and the live lists are then rebuilt with the
     * new order.
     */
    fun fetchAdminOrder() {
        viewModelScope.launch {
            try {
                val raw = httpGet(http, "$portalUrl/api/channel-order")
                if (parseAdminOrder(raw)) {
                    prefs.saveAdminOrder(raw)
                    applyParentalLive()
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * With the filter off, the raw lists pass through, although channels still go through the
     * admin order and hidden list.
     */
    internal fun applyParentalLive() {
        if (!parentalOn) {
            liveCategories = rawLiveCats
            channels = finalizeChannels(rawChannels)
            return
        }
        // A channel is removed when its category name or its own name matches the adult pattern.
        val adult = rawLiveCats.filter { isAdultName(it.name) }.map { it.id }.toSet()
        liveCategories = rawLiveCats.filter { it.id !in adult }
        channels = finalizeChannels(rawChannels.filter { it.categoryId !in adult && !isAdultName(it.name) })
    }

    internal fun applyParentalVod() {
        if (!parentalOn) {
            vodCategories = rawVodCats
            vodItems = rawVod
            return
        }
        val adult = rawVodCats.filter { isAdultName(it.name) }.map { it.id }.toSet()
        vodCategories = rawVodCats.filter { it.id !in adult }
        vodItems = rawVod.filter { it.categoryId !in adult && !isAdultName(it.name) }
    }

    internal fun applyParentalSeries() {
        if (!parentalOn) {
            seriesCategories = rawSeriesCats
            seriesItems = rawSeries
            return
        }
        val adult = rawSeriesCats.filter { isAdultName(it.name) }.map { it.id }.toSet()
        seriesCategories = rawSeriesCats.filter { it.id !in adult }
        seriesItems = rawSeries.filter { it.categoryId !in adult && !isAdultName(it.name) }
    }

    /**
     * Calls the extension imported as setParentalRules; using the plain name here would resolve to
     * this member and recurse.
     */
    fun setParental(enable: Boolean, pin: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            setParentalRules(enable, pin, onResult)
        }
    }

    /**
     * Needs a source and returns silently without one. Admin order and radios load in their own
     * coroutines alongside the catalog.
     */
    fun refresh() {
        val s = source ?: return
        fetchAdminOrder()
        fetchRadios()
        viewModelScope.launch {
            loading = channels.isEmpty()
            refreshing = true
            refreshStage = 1
            refreshProgress = 0.05f
            error = null
            try {
                // coroutineScope waits for all children started by refreshContent, and a child's
                // failure reaches the catch below.
                coroutineScope { refreshContent(this, s) }
            } catch (e: Exception) {
                // An error is shown only when there is nothing to display; a failed reload over
                // existing channels keeps the old lists silently.
                if (channels.isEmpty()) {
                    error = e.message ?: e.javaClass.simpleName
                }
            }
            loading = false
            refreshing = false
        }
    }

    fun toggleFavorite(id: String) {
        viewModelScope.launch { prefs.toggleFavorite(id) }
    }

    fun recordRecent(id: String) {
        viewModelScope.launch { prefs.recordRecent(id) }
    }

    fun saveWatchPos(key: String, posMs: Long, durMs: Long) {
        viewModelScope.launch { prefs.saveWatchPos(key, posMs, durMs) }
    }

    /**
     * Returns an empty string when no source is set.
     */
    fun catchupUrl(channel: Channel, startSec: Long, durationMinutes: Int): String =
        source?.catchupUrl(channel, startSec, durationMinutes) ?: ""

    // verziócsekk: legfeljebb 4 próba, frissítés csak sikeres API-válaszra
    internal fun checkAppUpdate() {
        viewModelScope.launch {
            val ctx = getApplication<Application>()
            // longVersionCode exists from API 28; older releases use the int versionCode.
            val cur = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                .let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong() }
            repeat(4) { attempt ->
                try {
                    val j = JSONObject(httpGet(http, "$portalUrl/api/app-version"))
                    val vc = j.optLong("versionCode")
                    // Falls back to foxplay.apk under the portal when the response has no url
                    // field.
                    if (vc > cur) {
                        updateUrl = j.optString("url", "$portalUrl/foxplay.apk")
                        updateVersion = j.optString("versionName")
                    }
                    // Any parsed response ends the retries, even when it is not newer; only
                    // exceptions lead to another try.
                    return@launch  // válasz megjött → kész
                } catch (e: Exception) { }
                // Waits (attempt + 1) × 20 s after each failure, so 20 s after the first attempt
                // and 40 s after the second.
                delay((attempt + 1) * 20_000L)  // ~20/40/60/80s
            }
        }
    }

    /**
     * getJSONArray, getJSONObject, getLong and getString throw on missing fields, so one malformed
     * entry leaves the whole current list unchanged.
     */
    fun loadWishes() {
        viewModelScope.launch {
            try {
                val code = prefs.deviceCode()
                val arr = JSONObject(httpGet(http, "$portalUrl/api/wishes/${urlEnc(code)}"))
                    .getJSONArray("wishes")
                wishes = (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    Triple(o.getLong("id"), o.getString("title"), o.optInt("done") == 1)
                }
            } catch (e: Exception) { }
        }
    }

    /**
     * Trims the title and ignores a blank one, or any call made while a previous wish is being
     * sent.
     */
    fun addWish(title: String) {
        val t = title.trim()
        if (t.isEmpty() || wishBusy) return
        viewModelScope.launch {
            wishBusy = true
            try {
                val body = JSONObject().put("code", prefs.deviceCode()).put("title", t).toString()
                val req = Request.Builder()
                    .url("$portalUrl/api/wish")
                    .header("User-Agent", "FoxPlay/1.0")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull()))
                    .build()
                // use() closes the response after only the status code is read.
                val status = withContext(Dispatchers.IO) { http.newCall(req).execute().use { it.code } }
                wishLimitHit = status == 429
                // Reloads the list whatever the status, so a rejected wish simply does not appear.
                loadWishes()
            } catch (e: Exception) {
            } finally {
                wishBusy = false
            }
        }
    }

    /**
     * Clears the message at once and stores its id without the prefix in the pref matching its
     * source; for example, "d:42" saves "42" as the last device message, so the poll will not show
     * it again.
     */
    fun dismissUserMessage() {
        val m = userMessage ?: return
        userMessage = null
        val id = m.first.substringAfter(":")
        viewModelScope.launch {
            if (m.first.startsWith("d:")) prefs.setLastDevMsgId(id) else prefs.setLastMsgId(id)
        }
    }

    /**
     * Downloads to cache/apk/update.apk, replacing any earlier file, and then opens the system
     * installer. The FileProvider authority must match the provider declared for the app. NEW_TASK
     * is needed because the activity is started from the application context, and the read grant
     * lets the installer open the URI.
     */
    fun startAppUpdate() {
        if (updateUrl.isEmpty() || updateProgress != null) return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                updateProgress = 0f
                val ctx = getApplication<Application>()
                val dir = File(ctx.cacheDir, "apk")
                dir.mkdirs()
                val file = File(dir, "update.apk")
                val req = Request.Builder().url(updateUrl).header("User-Agent", "FoxPlay/1.0").build()
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("ures valasz")
                    val total = body.contentLength()
                    body.byteStream().use { input ->
                        FileOutputStream(file).use { out ->
                            val buf = ByteArray(65536)
                            var done = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // contentLength is -1 when the server sends no length, so progress
                                // then stays at 0 until the download ends.
                                if (total > 0L) updateProgress = done.toFloat() / total
                            }
                        }
                    }
                }
                val uri = FileProvider.getUriForFile(ctx, "hu.dalrotix.foxplay.fileprovider", file)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                ctx.startActivity(intent)
                // Clears the offer only after the installer has been launched.
                updateVersion = null
            } catch (e: Exception) {
                // Download and launch failures go to the shared error field.
                error = e.message
            } finally {
                // Resetting progress in finally allows another attempt after success or failure.
                updateProgress = null
            }
        }
    }

    fun dismissUpdate() {
        updateVersion = null
    }

    // a forras EPG-je; ha ures, a portal /api/epg vegpontja
    suspend fun fetchEpg(channel: Channel, full: Boolean): List<EpgEntry> {
        // Source exceptions count as no data, so the portal fallback runs instead.
        val s = source
        val primary: List<EpgEntry> = try {
            if (s == null) emptyList()
            else if (full) s.fullEpg(channel)
            else s.shortEpg(channel)
        } catch (e: Exception) { emptyList() }
        if (primary.isNotEmpty()) return primary
        return try {
            val url = "$portalUrl/api/epg?name=${urlEnc(channel.name)}&id=${urlEnc(channel.epgChannelId)}"
            val arr = JSONObject(httpGet(http, url)).optJSONArray("programmes") ?: return emptyList()
            val list = (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val title = o.optString("title")
                if (title.isEmpty()) null else EpgEntry(title, o.optLong("start"), o.optLong("stop"))
            }
            // Full mode returns every programme; short mode keeps only those not yet ended, at
            // most four.
            if (full) {
                list
            } else {
                // Times are compared in epoch seconds, matching the start and end values of the
                // entries.
                val now = System.currentTimeMillis() / 1000
                list.filter { it.end > now }.take(4)
            }
        } catch (e: Exception) { emptyList() }
    }

    /**
     * A cached entry is reused while its end is in the future; for example, an entry ending at
     * 1000 is refetched once now is 1000 or later. A key stored as null is never refetched.
     */
    fun loadNowEpg(channel: Channel) {
        val now = System.currentTimeMillis() / 1000
        val cur = nowEpg[channel.id]
        val fresh = cur != null && cur.end > now
        val knownEmpty = nowEpg.containsKey(channel.id) && cur == null
        if (fresh || knownEmpty) return
        synchronized(epgInFlight) {
            if (!epgInFlight.add(channel.id)) return
        }
        viewModelScope.launch {
            val list = fetchEpg(channel, false)
            val t = System.currentTimeMillis() / 1000
            // Picks the programme running now, or else the first returned entry, or null when the
            // list is empty.
            nowEpg[channel.id] = list.firstOrNull { t >= it.start && t < it.end } ?: list.firstOrNull()
            synchronized(epgInFlight) { epgInFlight.remove(channel.id) }
        }
    }

    /**
     * The category name drives the Hungarian check in loadHuTitle; the id is used when no matching
     * category is found.
     */
    fun loadHuTitleVod(item: VodItem) {
        val catName = vodCategories.firstOrNull { it.id == item.categoryId }?.name ?: item.categoryId
        loadHuTitle("movie", "v:${item.id}", item.name, catName, item.icon.isBlank())
    }

    fun loadHuTitleSeries(item: SeriesItem) {
        val catName = seriesCategories.firstOrNull { it.id == item.categoryId }?.name ?: item.categoryId
        loadHuTitle("tv", "s:${item.id}", item.name, catName, item.cover.isBlank())
    }

    fun displayIconVod(item: VodItem): String =
        item.icon.ifBlank { huPosters["v:${item.id}"] ?: "" }

    fun displayCoverSeries(item: SeriesItem): String =
        item.cover.ifBlank { huPosters["s:${item.id}"] ?: "" }

    fun displayTitleVod(item: VodItem): String =
        huTitles["v:${item.id}"]?.takeIf { it.isNotEmpty() } ?: prettifyName(item.name)

    fun displayTitleSeries(item: SeriesItem): String =
        huTitles["s:${item.id}"]?.takeIf { it.isNotEmpty() } ?: prettifyName(item.name)

    fun displayPlotSeries(item: SeriesItem): String =
        huPlots["s:${item.id}"]?.takeIf { it.isNotEmpty() } ?: item.plot

    fun huPlotVod(item: VodItem): String = huPlots["v:${item.id}"] ?: ""

    /**
     * Looks up only items in a Hungarian category, items with a HU prefix, or items missing
     * artwork. The result is cached per key, even when empty. Example: "HU:
     * The.Big.Movie.Night.2019" is searched as "The Big Movie Night" with year 2019.
     */
    private fun loadHuTitle(kind: String, key: String, rawName: String, catName: String, needPoster: Boolean = false) {
        val huPrefix = Regex("^\\s*HU\\s*[|:\\-]").containsMatchIn(rawName)
        if (!HU_CAT.containsMatchIn(catName) && !huPrefix && !needPoster) return
        if (huTitles.containsKey(key)) return
        synchronized(titleInFlight) {
            if (!titleInFlight.add(key)) return
        }
        val (cleaned, year) = cleanTitleForSearch(rawName)
        val query = prettifyName(cleaned)
        viewModelScope.launch {
            var title = ""
            var plot = ""
            var tmdbId = ""
            var poster = ""
            try {
                val j = JSONObject(
                    httpGet(http, "$portalUrl/api/title-hu?title=${urlEnc(query)}&year=${urlEnc(year)}&type=$kind")
                )
                title = j.optString("title")
                plot = j.optString("overview")
                tmdbId = j.optString("id")
                poster = j.optString("poster")
            } catch (e: Exception) { }
            // The adult-poster endpoint is tried only when artwork is missing, the title lookup
            // gave none, and the category name matches the adult pattern.
            if (poster.isEmpty() && needPoster && isAdultName(catName)) {
                try {
                    poster = JSONObject(httpGet(http, "$portalUrl/api/adult-poster?name=${urlEnc(rawName)}"))
                        .optString("poster")
                } catch (e: Exception) { }
            }
            // Title and plot are stored even when empty, marking the key as done so it is not
            // requested again.
            huTitles[key] = title
            huPlots[key] = plot
            if (tmdbId.isNotEmpty()) huTmdbIds[key] = tmdbId
            if (poster.isNotEmpty()) huPosters[key] = poster
            synchronized(titleInFlight) { titleInFlight.remove(key) }
        }
    }

    /**
     * Needs the TMDB id that loadHuTitle stored; without it, or when it is empty, nothing loads.
     * Each season is fetched separately under its own key.
     */
    fun loadHuEpisodes(series: SeriesItem, seasons: List<Int>) {
        val tmdb = huTmdbIds["s:${series.id}"] ?: return
        if (tmdb.isEmpty()) return
        for (season in seasons) {
            val key = "s:${series.id}:$season"
            if (huEpisodes.containsKey(key)) continue
            val added = synchronized(episodesInFlight) { episodesInFlight.add(key) }
            if (!added) continue
            viewModelScope.launch {
                val map: Map<Int, String> = try {
                    val arr = JSONObject(
                        httpGet(http, "$portalUrl/api/episodes-hu?tmdb=${urlEnc(tmdb)}&season=$season")
                    ).optJSONArray("episodes")
                    buildMap<Int, String> {
                        if (arr != null) {
                            for (i in 0 until arr.length()) {
                                val o = arr.optJSONObject(i) ?: continue
                                val episode = o.optInt("e")
                                val name = o.optString("t")
                                // Keeps only positive episode numbers that have a name; a failed
                                // request stores an empty map, which blocks retries.
                                if (episode > 0 && name.isNotEmpty()) put(episode, name)
                            }
                        }
                    }
                } catch (e: Exception) { emptyMap() }
                huEpisodes[key] = map
                synchronized(episodesInFlight) { episodesInFlight.remove(key) }
            }
        }
    }

    /**
     * delta counts steps in the visible list, for example -1 for up. The two channels then swap
     * places in the full ordered list, which may also contain channels that are not visible.
     * Example: visible [a, b, c] and moving b by -1 swaps b with a.
     */
    fun moveChannel(id: String, delta: Int, visibleIds: List<String>) {
        val from = visibleIds.indexOf(id)
        val to = delta + from
        if (from < 0 || to < 0 || to >= visibleIds.size) return
        val otherId = visibleIds[to]
        val full = applyChannelOrder(channels, channelOrder).map { it.id }.toMutableList()
        val a = full.indexOf(id)
        val b = full.indexOf(otherId)
        if (a < 0 || b < 0) return
        full[a] = otherId
        full[b] = id
        channelOrder = full
        viewModelScope.launch { prefs.saveChannelOrder(full) }
    }

    fun saveAccount(a: Account) {
        viewModelScope.launch { prefs.saveAccount(a) }
    }

    fun logout() {
        viewModelScope.launch { prefs.clearAccount() }
    }
}

/** Matches Hungarian channel/category names. */
val HU_CAT = Regex("""(?i)(\bHU\b|HUNGAR|MAGYAR)""")

/** Matches adult-content names. */
private val ADULT_RE = Regex("""(?i)(adult|xxx|18\s*\+|porn|erotic|erotik|szex|\bsex\b|felnott|felnőtt)""")

/** Matches junk names. */
private val JUNK_RE = Regex("""(?U)^[\W_]*$""")

/** Matches a separator/group-header row. */
private val SEP_EDGE = Regex("""^[#=*~★_\-]{2,}.*[#=*~★_\-]{2,}$""")
/**
 * Applied only to a separator row's label, so a normal channel named Magyar is not a country
 * separator.
 */
private val COUNTRY_SEP_RE = Regex("""(?i)\b(hungary|magyar)""")

/**
 * Matches anywhere in the name, such as "XXX Movies" or "Film 18+"; sex must stand as a whole
 * word.
 */
fun isAdultName(name: String) = ADULT_RE.containsMatchIn(name)
/**
 * Matches names made only of non-word characters or underscores, including an empty name; (?U)
 * makes accented letters count as word characters.
 */
fun isJunkName(name: String) = JUNK_RE.containsMatchIn(name)

/** The caption of a group-header row, or null when the row is not a group header or the caption
 *  is empty. */
fun separatorLabel(raw: String): String? {
    // A separator needs at least two marker characters at both ends. Example: "== HUNGARY =="
    // gives "HUNGARY", while "####" has no caption and returns null.
    val t = raw.trim()
    if (!SEP_EDGE.matches(t)) return null
    return t.replace(Regex("""[#=*~★_\-]{2,}"""), " ").trim()
        .replace(Regex("""\s+"""), " ").takeIf { it.isNotEmpty() }
}

/**
 * Example: "== HUNGARY ==" returns true, and a normal name with no separator edges returns false.
 */
fun isCountrySeparator(name: String): Boolean {
    val label = separatorLabel(name) ?: return false
    return COUNTRY_SEP_RE.containsMatchIn(label)
}

/** Display labels for IPTV section names. Keys are upper-case; a missing key keeps the original
 *  label in [sectionDisplayLabel]. */
private val SECTION_HU: Map<String, String> = mapOf(
    "ENTERTAINMENT" to "Szórakoztató",
    "MOVIES" to "Film", "MOVIE" to "Film", "CINEMA" to "Film", "FILM" to "Film", "FILMS" to "Film",
    "SPORT" to "Sport", "SPORTS" to "Sport",
    "NEWS" to "Hírek",
    "KIDS" to "Gyerek", "CHILDREN" to "Gyerek", "CARTOON" to "Gyerek", "CARTOONS" to "Gyerek",
    "MUSIC" to "Zene",
    "DOCUMENTARY" to "Ismeretterjesztő", "DOCUMENTARIES" to "Ismeretterjesztő", "DOCU" to "Ismeretterjesztő",
    "GENERAL" to "",
    "LOCAL" to "Helyi", "REGIONAL" to "Regionális",
    "LIFESTYLE" to "",
    "NATURE" to "Természet",
    "RELIGION" to "Vallási", "RELIGIOUS" to "Vallási",
    "INTERNATIONAL" to "",
    "PREMIUM" to "Prémium",
    "ADULT" to "Felnőtt", "ADULTS" to "Felnőtt",
)

/** Localised label for an IPTV section/category when the device language matches and the name is
 *  known, otherwise [label] unchanged. */
fun sectionDisplayLabel(label: String): String {
    // Labels are translated only when the device language is Hungarian.
    if (java.util.Locale.getDefault().language != "hu") return label
    // The lookup is upper-cased with the root locale and trimmed, so "sports " finds the SPORTS
    // entry.
    return SECTION_HU[label.uppercase(java.util.Locale.ROOT).trim()] ?: label
}

/** Tidy a raw stream name for display: a name with no spaces and at least three dots is split into
 *  non-blank parts, each capitalised and joined with spaces. Other names are returned trimmed. */
fun prettifyName(raw: String): String {
    // Example: "the.big.movie.night" has three dots and no spaces, so it becomes "The Big Movie
    // Night", while "a.b" is returned unchanged.
    val t = raw.trim()
    val dots = t.count { it == '.' }
    if (dots < 3 || t.contains(' ')) return t
    return t.split('.').filter { it.isNotBlank() }
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercaseChar() } }
}

/** Channel name as shown in the UI. */
fun displayChannelName(raw: String): String =
    raw.replace(Regex("""^\s*(?:[|\[(][A-Z]{2,3}[|\])]|[A-Z]{2,3}\s*[|:\-])\s*"""), "").trim()

/** Sort key for a channel name, derived from [displayChannelName]. */
fun orderKey(raw: String): String =
    displayChannelName(raw).lowercase().replace(Regex("""[^\p{L}\p{N}]+"""), " ").trim()

/** Clean a raw title for external search. Returns (cleanTitle, year); the year is the last
 *  19xx/20xx match, or "" when there is none. */
fun cleanTitleForSearch(raw: String): Pair<String, String> {
    // Strips the same two- or three-capital prefix that displayChannelName removes, such as "HU |"
    // or "[EN]".
    val t = raw.replace(Regex("""^\s*(?:[|\[(][A-Z]{2,3}[|\])]|[A-Z]{2,3}\s*[|:\-])\s*"""), "")
    val yearRe = Regex("""(?<!\d)(?:19|20)\d{2}(?!\d)""")
    val year = yearRe.findAll(t).lastOrNull()?.value ?: ""
    // Removes years in brackets and bare years, bracketed tags, and quality tokens like HD or
    // 1080p, then trims spaces, dashes, dots, colons and bars from both ends.
    val clean = t.replace(Regex("""\(\s*(?:19|20)\d{2}\s*\)|(?<!\d)(?:19|20)\d{2}(?!\d)"""), "")
        .replace(Regex("""(?i)\[[^\]]*]|\b(?:4K|UHD|FHD|HD|SD|1080p|720p)\b"""), "").trim(' ', '-', '.', ':', '|')
    return clean to year
}

/** Sort channels by the user's saved order; channels not in it sort after, by their provider
 *  number. An empty order leaves the list untouched. */
fun applyChannelOrder(channels: List<Channel>, order: List<String>): List<Channel> {
    // Saved ids rank by their position in the order. Other channels rank by their provider number
    // plus the order size, so with ten saved ids a channel numbered 3 ranks 13 and, for
    // non-negative numbers, sorts after every saved one. sortedWith is stable, so equal ranks keep
    // their input order.
    if (order.isEmpty()) return channels
    val rank = HashMap<String, Int>(order.size).apply { order.forEachIndexed { i, id -> put(id, i) } }
    fun r(c: Channel) = rank[c.id] ?: (c.number + order.size)
    return channels.sortedWith(compareBy(::r))
}
