/*
 * Talks to an Xtream Codes style portal. It builds player_api.php URLs from the normalized server
 * base and the credentials, then fetches account data, categories, catalogues, series episodes,
 * movie details and EPG listings, and it builds playback URLs for live, movie, episode and
 * timeshift streams. Small responses are fetched whole through httpGet and parsed with org.json.
 * The large live, movie and series lists go through streamArray, which reads the body token by
 * token and hands each object to a mapping lambda as a flat string map. Missing or odd fields fall
 * back to empty strings, zero or "0" instead of failing.
 */
package hu.dalrotix.foxplay.data

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Xtream Codes portál — player_api.php végpontok + timeshift.
 */
class XcSource(
    rawServer: String,
    private val user: String,
    private val pass: String,
    private val client: OkHttpClient,
) : ContentSource {

    /**
     * Every API and stream URL below is built on this base, so it is computed once at
     * construction.
     */
    private val base = normalizeServer(rawServer)
    /**
     * An empty action gives the bare player_api.php URL, which returns the account object read by
     * checkAuth, accountExpiry and accountInfo. Callers add extra parameters such as series_id by
     * appending "&..." to the result.
     */
    private fun api(action: String): String {
        val q = "username=${urlEnc(user)}&password=${urlEnc(pass)}"
        return if (action.isEmpty()) "$base/player_api.php?$q" else "$base/player_api.php?$q&action=$action"
    }

    override val supportsVod = true

    /**
     * The auth flag may arrive as a boolean, a number or a string, so each form is mapped. For
     * example 1, "1" and "TRUE" all count as authenticated, while a missing user_info or any other
     * value type gives false.
     */
    suspend fun checkAuth(): Boolean {
        val json = JSONObject(httpGet(client, api("")))
        val info = json.optJSONObject("user_info") ?: return false
        val auth = info.opt("auth")
        return when (auth) {
            is Boolean -> auth
            is Int -> auth == 1
            is String -> auth == "1" || auth.equals("true", true)
            else -> false
        }
    }

    /**
     * exp_date is read as text and parsed as a Long, so a missing, null or non-numeric value
     * yields 0.
     */
    override suspend fun accountExpiry(): Long {
        val info = JSONObject(httpGet(client, api(""))).optJSONObject("user_info") ?: return 0L
        return info.optString("exp_date").toLongOrNull() ?: 0L
    }

    override suspend fun accountInfo(): AccountInfo {
        // Without user_info a default AccountInfo is returned. An empty username falls back to the
        // login name.
        val info = JSONObject(httpGet(client, api(""))).optJSONObject("user_info")
            ?: return AccountInfo()
        // is_trial is normalized the same way as auth in checkAuth.
        val trial = when (val t = info.opt("is_trial")) {
            is Boolean -> t
            is Int -> t == 1
            is String -> t == "1" || t.equals("true", true)
            else -> false
        }
        return AccountInfo(
            username = info.optString("username").ifEmpty { user },
            status = info.optString("status"),
            expiry = info.optString("exp_date").toLongOrNull() ?: 0L,
            maxConnections = info.optString("max_connections").toIntOrNull() ?: 0,
            isTrial = trial,
            createdAt = info.optString("created_at").toLongOrNull() ?: 0L,
        )
    }

    // nagy katalógusok soronkénti (streaming) JSON-feldolgozása
    private suspend fun <T> streamArray(url: String, item: (Map<String, String>) -> T?): List<T> =
        withContext(Dispatchers.IO) {
            // The request is made here rather than through httpGet so the body can be parsed as a
            // stream instead of being held whole in memory.
            val req = Request.Builder().url(url).header("User-Agent", "FoxPlay/1.0").build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
                // A response without a body yields an empty list.
                val body = resp.body ?: return@withContext emptyList()
                val out = ArrayList<T>(4096)
                val reader = android.util.JsonReader(java.io.InputStreamReader(body.byteStream(), Charsets.UTF_8))
                reader.use {
                    // If the top-level value is not an array, for example an error object, nothing
                    // is read and the result is empty.
                    if (it.peek() == android.util.JsonToken.BEGIN_ARRAY) {
                        it.beginArray()
                        // One map is reused for every element and cleared before each object, so
                        // an item lambda must copy the values it needs and not keep the map
                        // itself.
                        val m = HashMap<String, String>(32)
                        while (it.hasNext()) {
                            // Array elements that are not objects are skipped.
                            if (it.peek() != android.util.JsonToken.BEGIN_OBJECT) { it.skipValue(); continue }
                            m.clear(); it.beginObject()
                            while (it.hasNext()) {
                                val key = it.nextName()
                                when (it.peek()) {
                                    // Numbers are kept as their literal text, so 123 becomes
                                    // "123", and booleans become "true" or "false". Null values
                                    // leave the key absent, and nested arrays or objects are
                                    // skipped.
                                    android.util.JsonToken.STRING, android.util.JsonToken.NUMBER -> m[key] = it.nextString()
                                    android.util.JsonToken.BOOLEAN -> m[key] = it.nextBoolean().toString()
                                    android.util.JsonToken.NULL -> it.nextNull()
                                    else -> it.skipValue()
                                }
                            }
                            it.endObject()
                            // A null result from the lambda drops that element.
                            item(m)?.let(out::add)
                        }
                    }
                }
                out
            }
        }

    private fun parseCategories(json: String): List<Category> {
        val arr = JSONArray(json)
        val out = ArrayList<Category>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("category_id"); val name = o.optString("category_name")
            // Entries missing either the id or the name are dropped.
            if (id.isNotEmpty() && name.isNotEmpty()) out += Category(id, name)
        }
        return out
    }

    override suspend fun liveCategories(): List<Category> =
        parseCategories(httpGet(client, api("get_live_categories")))

    override suspend fun liveChannels(): List<Channel> {
        // n counts every object passed to the lambda, including ones later rejected for a missing
        // id. The fallback channel number is therefore the 1-based object position: the third
        // object without "num" gets 3.
        var n = 0
        return streamArray(api("get_live_streams")) { m ->
            n++
            val id = m["stream_id"] ?: return@streamArray null
            if (id.isEmpty()) return@streamArray null
            // The stream URL is an HLS .m3u8 path with encoded credentials. A missing category
            // becomes "0", and hasArchive is set only when tv_archive reads exactly "1", which
            // covers both the number 1 and the string "1".
            Channel(
                id = id, name = m["name"].orEmpty(), logo = m["stream_icon"].orEmpty(),
                categoryId = m["category_id"] ?: "0",
                url = "$base/live/${urlEnc(user)}/${urlEnc(pass)}/$id.m3u8",
                epgChannelId = m["epg_channel_id"].orEmpty(),
                number = m["num"]?.toIntOrNull() ?: n,
                hasArchive = m["tv_archive"] == "1",
            )
        }
    }

    override suspend fun vodCategories(): List<Category> =
        parseCategories(httpGet(client, api("get_vod_categories")))

    override suspend fun vodItems(): List<VodItem> = streamArray(api("get_vod_streams")) { m ->
        val id = m["stream_id"] ?: return@streamArray null
        if (id.isEmpty()) return@streamArray null
        // An unparsable added value becomes 0. A missing or empty container_extension defaults to
        // "mp4".
        val added = m["added"]?.toLongOrNull() ?: 0L
        VodItem(id, m["name"].orEmpty(), m["stream_icon"].orEmpty(), m["category_id"] ?: "0",
            m["container_extension"]?.ifEmpty { "mp4" } ?: "mp4", added)
    }

    override suspend fun seriesCategories(): List<Category> =
        parseCategories(httpGet(client, api("get_series_categories")))

    override suspend fun seriesItems(): List<SeriesItem> = streamArray(api("get_series")) { m ->
        val id = m["series_id"] ?: return@streamArray null
        if (id.isEmpty()) return@streamArray null
        // last_modified is parsed as a Long, or 0 when it is absent or not numeric.
        SeriesItem(id, m["name"].orEmpty(), m["cover"].orEmpty(), m["category_id"] ?: "0",
            m["plot"].orEmpty(), m["last_modified"]?.toLongOrNull() ?: 0L)
    }

    /**
     * Returns (season number, episodes sorted by num) pairs, ordered by season.
     */
    override suspend fun seriesEpisodes(seriesId: String): List<Pair<Int, List<Episode>>> {
        val root = JSONObject(httpGet(client, api("get_series_info") + "&series_id=${urlEnc(seriesId)}"))
        val out = ArrayList<Pair<Int, List<Episode>>>()

        // Episodes without an id are dropped. A missing season or episode_num becomes 0, and an
        // empty extension becomes "mp4".
        fun parseArray(eo: JSONArray): List<Episode> =
            (0 until eo.length()).mapNotNull { i ->
                val e = eo.optJSONObject(i) ?: return@mapNotNull null
                val id = e.optString("id")
                if (id.isEmpty()) return@mapNotNull null
                Episode(id, e.optString("title"),
                    e.optInt("season", 0), e.optInt("episode_num", 0),
                    e.optString("container_extension", "mp4").ifEmpty { "mp4" })
            }

        val eps = root.opt("episodes")
        when (eps) {
            is JSONObject -> {
                // Dict: keys are season number strings ("1", "2", ...)
                eps.keys().forEach { key ->
                    val arr = eps.optJSONArray(key) ?: return@forEach
                    val list = parseArray(arr)
                    // A non-numeric season key is filed as season 0. Empty seasons are left out.
                    if (list.isNotEmpty()) out += (key.toIntOrNull() ?: 0) to list.sortedBy { it.num }
                }
            }
            is JSONArray -> {
                // Array: one episode list per element, season taken from its first episode
                for (i in 0 until eps.length()) {
                    val arr = eps.optJSONArray(i) ?: continue
                    val list = parseArray(arr)
                    if (list.isNotEmpty()) out += list.first().season to list.sortedBy { it.num }
                }
            }
        }
        // Seasons are sorted numerically, so keys "10" and "2" come out as 2 then 10.
        return out.sortedBy { it.first }
    }

    override suspend fun vodInfo(item: VodItem): VodInfo {
        val s = httpGet(client, api("get_vod_info") + "&vod_id=${urlEnc(item.id)}")
        val info = JSONObject(s).optJSONObject("info") ?: return VodInfo()
        // backdrop_path may be a list or a single string, and only the first list entry is used.
        // When it is empty, movie_image is used instead.
        val bg = when (val b = info.opt("backdrop_path")) {
            is JSONArray -> if (b.length() > 0) b.optString(0) else ""
            is String -> b
            else -> ""
        }
        // Several fields fall back to an alternative key when the first is empty, for example
        // description for plot.
        return VodInfo(
            plot = info.optString("plot").ifEmpty { info.optString("description") },
            genre = info.optString("genre"),
            duration = info.optString("duration"),
            backdrop = bg.ifEmpty { info.optString("movie_image") },
            rating = info.optString("rating"),
            director = info.optString("director"),
            cast = info.optString("cast").ifEmpty { info.optString("actors") },
            releaseDate = info.optString("releasedate").ifEmpty { info.optString("release_date") },
            country = info.optString("country"),
        )
    }

    private fun parseEpgListings(json: String): List<EpgEntry> {
        val arr = JSONObject(json).optJSONArray("epg_listings") ?: return emptyList()
        val out = ArrayList<EpgEntry>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val raw = o.optString("title")
            // Titles are Base64-decoded. If decoding throws, the raw text is kept.
            val title = try { String(android.util.Base64.decode(raw, android.util.Base64.DEFAULT), Charsets.UTF_8) } catch (_: Exception) { raw }
            val start = o.optString("start_timestamp").toLongOrNull() ?: 0L
            val end = o.optString("stop_timestamp").toLongOrNull() ?: 0L
            // has_archive is accepted either as the number 1 or as the string "1".
            val archive = o.optInt("has_archive") == 1 || o.optString("has_archive") == "1"
            // Blank titles are dropped, and kept titles are trimmed.
            if (title.isNotBlank()) out += EpgEntry(title.trim(), start, end, archive)
        }
        return out
    }

    override suspend fun shortEpg(channel: Channel): List<EpgEntry> {
        // limit=4 asks the portal for a short listing of upcoming entries.
        val s = httpGet(client, api("get_short_epg") + "&stream_id=${urlEnc(channel.id)}&limit=4")
        return parseEpgListings(s)
    }

    override suspend fun fullEpg(channel: Channel): List<EpgEntry> {
        // Any failure of the full-table request or its parsing becomes an empty list, which leads
        // to the short EPG below.
        val full = try { parseEpgListings(httpGet(client, api("get_simple_data_table") + "&stream_id=${urlEnc(channel.id)}")) } catch (_: Exception) { emptyList() }
        if (full.isNotEmpty()) {
            // Entries that ended more than six hours ago are discarded. With now at 1,000,000 s
            // the cutoff is 978,400, so an entry ending at 980,000 is kept.
            val sixHoursAgoSec = (System.currentTimeMillis() / 1000) - 6 * 3600
            return full.filter { it.end >= sixHoursAgoSec }
        }
        return shortEpg(channel)
    }

    // timeshift.php arhív URL
    override fun catchupUrl(channel: Channel, startSec: Long, durationMinutes: Int): String {
        // No time zone is set on the formatter, so the start time is written in the JVM's default
        // zone using the year-month-day:hour-minute pattern.
        val sf = java.text.SimpleDateFormat("yyyy-MM-dd:HH-mm", java.util.Locale.US)
        val t = sf.format(java.util.Date(startSec * 1000))
        return "$base/streaming/timeshift.php?username=${urlEnc(user)}&password=${urlEnc(pass)}" +
            "&stream=${channel.id}&start=$t&duration=$durationMinutes"
    }

    /**
     * The file extension comes from the item, so the portal serves the container the catalogue
     * listed.
     */
    override fun vodUrl(item: VodItem) = "$base/movie/${urlEnc(user)}/${urlEnc(pass)}/${item.id}.${item.ext}"
    override fun episodeUrl(episode: Episode) = "$base/series/${urlEnc(user)}/${urlEnc(pass)}/${episode.id}.${episode.ext}"
}
