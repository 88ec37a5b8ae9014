/*
 * Downloads an M3U playlist once, parses its #EXTINF entries and sorts them into live channels,
 * movies and series episodes, depending on whether each stream URL contains /movie/ or /series/.
 * The first catalog call runs the load under a mutex, and later calls read the cached lists. Every
 * generated id is mapped to its stream URL in urlById. vodUrl and episodeUrl read that map
 * directly without loading, so they return an empty string until a catalog call has loaded the
 * playlist.
 */
package hu.dalrotix.foxplay.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient

/**
 * Generic M3U playlist playback. The playlist is fetched and parsed ONCE on first
 * use and cached in memory; catalog lookups and stream-URL resolution are then
 * pure in-memory operations.
 *
 * Xtream-style playlists (URLs containing /movie/ and /series/) get their VOD and
 * series split out automatically — url shape decides.
 */
class M3uSource(
    private val url: String,
    private val client: OkHttpClient,
) : ContentSource {

    override val supportsVod = true

    private val loadLock = Mutex()
    /**
     * Volatile so the lock-free fast-path check sees the write made inside the lock; the second
     * check inside the lock stops a coroutine that waited on the mutex from loading again.
     */
    @Volatile private var loaded = false

    private var channels: List<Channel> = emptyList()
    private var vods: List<VodItem> = emptyList()
    private var seriesList: List<SeriesItem> = emptyList()
    private var episodesBySeries: Map<String, List<Pair<Int, List<Episode>>>> = emptyMap()
    // id -> playable url (filled during parse)
    private val urlById = HashMap<String, String>()

    private suspend fun ensureLoaded() {
        if (loaded) return
        loadLock.withLock {
            if (loaded) return
            doLoad()
            loaded = true
        }
    }

    /**
     * If the fetch throws, loaded stays false, so the next catalog call retries the whole load.
     */
    private suspend fun doLoad() {
        val text = httpGet(client, url)

        // 1) parse the #EXTINF blocks into raw entries
        val raws = ArrayList<Raw>()
        var curName = ""
        var curLogo = ""
        var curGroup = ""
        var curTvgId = ""
        // A URL line is taken only when an #EXTINF precedes it, and only the first one after it;
        // URLs with no #EXTINF before them are dropped.
        var pendingInf = false
        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim()
            if (line.startsWith("#EXTINF", ignoreCase = true)) {
                // The name is the text after the last comma, e.g. `#EXTINF:-1 tvg-id="a",News HD`
                // gives "News HD"; an empty name later falls back to the URL.
                curName = cleanName(line.substringAfterLast(",").trim())
                curLogo = attr(line, "tvg-logo")
                // An empty group becomes "—", so every entry lands in some category.
                curGroup = cleanName(attr(line, "group-title")).ifEmpty { "—" }
                curTvgId = attr(line, "tvg-id")
                pendingInf = true
            } else if (line.isNotEmpty() && !line.startsWith("#") && pendingInf) {
                raws.add(Raw(curName.ifEmpty { line }, curLogo, curGroup, curTvgId, line))
                pendingInf = false
            }
        }

        // 2) split by url shape
        val chans = ArrayList<Channel>()
        val movs = ArrayList<VodItem>()
        data class SeriesEp(val show: String, val season: Int, val num: Int, val raw: Raw)
        val eps = ArrayList<SeriesEp>()

        // Numbers the raw entries from 1 to make ids unique. Series entries use up a number here,
        // but they get their ids in step 3, where the counter keeps rising past the raw count.
        var counter = 0
        for (r in raws) {
            counter++
            val u = r.url
            when {
                u.contains("/movie/", ignoreCase = true) -> {
                    val id = "m3u_v$counter"
                    urlById[id] = u
                    movs.add(VodItem(id, r.name, r.logo, r.group, extOf(u)))
                }
                u.contains("/series/", ignoreCase = true) -> {
                    // E.g. "Show Name S02E05" gives show "Show Name", season 2, episode 5.
                    val m = EPISODE_RE.find(r.name)
                    if (m != null) {
                        val show = m.groupValues[1].trim().ifEmpty { r.name }
                        val season = m.groupValues[2].toIntOrNull() ?: 1
                        val num = m.groupValues[3].toIntOrNull() ?: 0
                        eps.add(SeriesEp(show, season, num, r))
                    } else {
                        // series shape but no SxxExx — treat the line itself as one episode
                        eps.add(SeriesEp(r.name, 1, 0, r))
                    }
                }
                else -> {
                    val id = "m3u_$counter"
                    urlById[id] = u
                    // The last argument is the 1-based position among live channels only.
                    chans.add(Channel(id, r.name, r.logo, r.group, u, r.tvgId, chans.size + 1))
                }
            }
        }

        // 3) group episodes by show (in playlist order) / season
        val seriesItemsTmp = ArrayList<SeriesItem>()
        val episodesMap = HashMap<String, List<Pair<Int, List<Episode>>>>()
        // groupBy keeps the order in which shows first appear, so m3u_sr0, m3u_sr1 follow playlist
        // order; logo and group come from each show's first entry.
        eps.groupBy { it.show }.entries.forEachIndexed { index, (show, showEps) ->
            val sid = "m3u_sr$index"
            val first = showEps.first().raw
            seriesItemsTmp.add(SeriesItem(sid, show, first.logo, first.group))
            // Seasons are sorted in ascending order and episodes by number. A number of 0 becomes
            // the 1-based position after sorting, so two unmatched lines of one show become
            // episodes 1 and 2.
            episodesMap[sid] = showEps.groupBy { it.season }.toSortedMap().map { (snum, list) ->
                val episodeList = list.sortedBy { it.num }.mapIndexed { i, ep ->
                    counter++
                    val eid = "m3u_e$counter"
                    urlById[eid] = ep.raw.url
                    Episode(eid, ep.raw.name, snum, if (ep.num > 0) ep.num else i + 1, extOf(ep.raw.url))
                }
                snum to episodeList
            }
        }

        // The fields are replaced only after the whole parse has finished.
        channels = chans
        vods = movs
        seriesList = seriesItemsTmp
        episodesBySeries = episodesMap
        loaded = true
    }

    override suspend fun liveCategories(): List<Category> {
        ensureLoaded()
        // Categories are the distinct categoryId values in first-seen order, and each id also
        // serves as the display name.
        return channels.map { it.categoryId }.distinct().map { Category(it, it) }
    }

    override suspend fun liveChannels(): List<Channel> {
        ensureLoaded()
        return channels
    }

    override suspend fun vodCategories(): List<Category> {
        ensureLoaded()
        return vods.map { it.categoryId }.distinct().map { Category(it, it) }
    }

    override suspend fun vodItems(): List<VodItem> {
        ensureLoaded()
        return vods
    }

    override suspend fun seriesCategories(): List<Category> {
        ensureLoaded()
        return seriesList.map { it.categoryId }.distinct().map { Category(it, it) }
    }

    override suspend fun seriesItems(): List<SeriesItem> {
        ensureLoaded()
        return seriesList
    }

    override suspend fun seriesEpisodes(seriesId: String): List<Pair<Int, List<Episode>>> {
        ensureLoaded()
        return episodesBySeries[seriesId] ?: emptyList()
    }

    override fun vodUrl(item: VodItem): String = urlById[item.id].orEmpty()

    override fun episodeUrl(episode: Episode): String = urlById[episode.id].orEmpty()

    companion object {
        // Matches key="value" pairs; attr returns the value of the first pair whose key matches
        // case-insensitively, or "" if none does.
        private val ATTR = Regex("([\\w-]+)=\"([^\"]*)\"")
        // Strips a leading run of six or more digits followed by those symbols, e.g.
        // "1234567!!Movie" becomes "Movie".
        private val JUNK_PREFIX = Regex("^\\d{6,}[!@#\$%^&*]+")
        private val EPISODE_RE = Regex(
            "^(.*?)[\\s.\\-–]*[Ss](\\d{1,2})[\\s.]*[Ee](\\d{1,3}).*$"
        )

        fun cleanName(s: String): String = JUNK_PREFIX.replace(s, "").trim()

        private fun extOf(url: String): String {
            val e = url.substringAfterLast('.', "")
            // "…/2.mkv" gives "mkv"; "…/x.m3u8?x=1" yields "m3u8?x=1", which is too long, so it
            // falls back to "mp4".
            return if (e.length in 2..4 && e.all { it.isLetterOrDigit() }) e else "mp4"
        }

        fun attr(line: String, key: String): String =
            ATTR.findAll(line).firstOrNull { it.groupValues[1].equals(key, ignoreCase = true) }
                ?.groupValues?.get(2).orEmpty()
    }

    /**
     * One playlist entry before it is sorted by URL shape.
     */
    private data class Raw(val name: String, val logo: String, val group: String, val tvgId: String, val url: String)
}
