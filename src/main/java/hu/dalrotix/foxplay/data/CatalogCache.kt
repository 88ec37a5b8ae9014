/*
 * Stores the live TV, VOD and series catalogs as JSON arrays of objects with short keys in a
 * "catalog" folder under the app's files directory, and reads them back. Each save method writes a
 * category file and an item file through writeArray. Each load method parses a file into string
 * maps with readMaps and rebuilds the model objects from them, dropping any row without an "i"
 * key. All file access runs on Dispatchers.IO, and a missing or unreadable file loads as an empty
 * list.
 */
package hu.dalrotix.foxplay.data

import android.content.Context
import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A katalógust JSON-fájlokban tárolja az alkalmazás könyvtárában.
 */
class CatalogCache(context: Context) {
    /**
     * Created when the cache is constructed, so the save methods can write into it without
     * checking first.
     */
    private val dir = File(context.filesDir, "catalog").apply { mkdirs() }
    private fun f(name: String) = File(dir, name)

    suspend fun clear() = withContext(Dispatchers.IO) {
        // listFiles returns null when the directory cannot be listed, and then nothing is deleted;
        // leftover .tmp files are removed along with the catalogs.
        dir.listFiles()?.forEach { it.delete() }
    }

    // ---- helpers -----------------------------------------------------------

    // Előbb ideiglenes fájlba ír, majd átnevezi a végleges névre.
    private inline fun <T> writeArray(name: String, rows: List<T>, crossinline writeRow: (JsonWriter, T) -> Unit) {
        // The array goes to a temporary file in the same directory first, so a write that fails
        // partway leaves the previous catalog file in place.
        val tf = f("$name.tmp")
        JsonWriter(tf.bufferedWriter(Charsets.UTF_8)).use { w ->
            w.beginArray()
            for (row in rows) writeRow(w, row)
            w.endArray()
        }
        // The rename runs only after use has closed the writer, so the final name never points at
        // a half-written array.
        tf.renameTo(f(name))
    }

    private fun readMaps(name: String): List<Map<String, String>> {
        val file = f(name)
        if (!file.exists()) return emptyList()
        // Any parse error discards the whole file rather than only the bad row, and the caller
        // gets an empty list.
        return try {
            val out = ArrayList<Map<String, String>>(4096)
            JsonReader(file.bufferedReader(Charsets.UTF_8)).use { r ->
                r.beginArray()
                while (r.hasNext()) {
                    val m = HashMap<String, String>(12)
                    r.beginObject()
                    while (r.hasNext()) {
                        val k = r.nextName()
                        // A JSON null leaves its key out of the map, so the loaders fall back to
                        // their defaults for that field.
                        if (r.peek() == JsonToken.NULL) { r.nextNull(); continue }
                        // nextString also accepts numbers and returns their text, so num, a and ad
                        // come back as strings such as "1" or "1700".
                        m[k] = r.nextString()
                    }
                    r.endObject()
                    out.add(m)
                }
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    private fun JsonWriter.writeCats(c: Category) {
        beginObject(); name("i").value(c.id); name("n").value(c.name); endObject()
    }

    /**
     * A category with no id is skipped, and a missing name becomes an empty string.
     */
    private fun readCats(name: String): List<Category> = readMaps(name).mapNotNull { m ->
        val id = m["i"] ?: return@mapNotNull null
        Category(id = id, name = m["n"].orEmpty())
    }

    // ---- Live -- (LIVE TV) --------------------------------------------------

    suspend fun saveLive(cats: List<Category>, channels: List<Channel>) = withContext(Dispatchers.IO) {
        writeArray("live_cats.json", cats) { w, c -> c.apply { w.writeCats(this) } }
        writeArray("channels.json", channels) { w, c ->
            w.beginObject()
            with(w) {
                name("i").value(c.id); name("n").value(c.name); name("l").value(c.logo)
                name("c").value(c.categoryId); name("u").value(c.url); name("e").value(c.epgChannelId)
                // hasArchive is stored as 1 or 0 and read back by comparing the text to "1": true
                // is written as 1, read as "1", and becomes true again.
                name("num").value(c.number); name("a").value(if (c.hasArchive) 1L else 0L)
            }
            w.endObject()
        }
    }

    suspend fun loadLive(): Pair<List<Category>, List<Channel>> = withContext(Dispatchers.IO) {
        val cats = readCats("live_cats.json")
        // A missing or non-numeric num gives 0 because of toIntOrNull.
        val channels = readMaps("channels.json").mapNotNull { m ->
            val id = m["i"] ?: return@mapNotNull null
            Channel(
                id = id, name = m["n"].orEmpty(), logo = m["l"].orEmpty(),
                categoryId = m["c"].orEmpty(), url = m["u"].orEmpty(),
                epgChannelId = m["e"].orEmpty(),
                number = m["num"]?.toIntOrNull() ?: 0,
                hasArchive = m["a"] == "1",
            )
        }
        cats to channels
    }

    // ---- VOD ----------------------------------------------------------------

    suspend fun saveVod(cats: List<Category>, items: List<VodItem>) = withContext(Dispatchers.IO) {
        writeArray("vod_cats.json", cats) { w, c -> w.writeCats(c) }
        writeArray("vod.json", items) { w, i ->
            w.beginObject()
            with(w) {
                name("i").value(i.id); name("n").value(i.name); name("ic").value(i.icon)
                name("c").value(i.categoryId); name("x").value(i.ext); name("ad").value(i.added)
            }
            w.endObject()
        }
    }

    suspend fun loadVod(): Pair<List<Category>, List<VodItem>> = withContext(Dispatchers.IO) {
        val cats = readCats("vod_cats.json")
        // A missing ext falls back to "mp4", while the other text fields fall back to empty
        // strings.
        val items = readMaps("vod.json").mapNotNull { m ->
            val id = m["i"] ?: return@mapNotNull null
            VodItem(
                id = id, name = m["n"].orEmpty(), icon = m["ic"].orEmpty(),
                categoryId = m["c"].orEmpty(), ext = m["x"] ?: "mp4",
                added = m["ad"]?.toLongOrNull() ?: 0,
            )
        }
        cats to items
    }

    // ---- Series --------------------------------------------------------------

    suspend fun saveSeries(cats: List<Category>, items: List<SeriesItem>) = withContext(Dispatchers.IO) {
        writeArray("series_cats.json", cats) { w, c -> w.writeCats(c) }
        writeArray("series.json", items) { w, s ->
            w.beginObject()
            with(w) {
                name("i").value(s.id); name("n").value(s.name); name("cv").value(s.cover)
                name("c").value(s.categoryId); name("p").value(s.plot); name("ad").value(s.added)
            }
            w.endObject()
        }
    }

    suspend fun loadSeries(): Pair<List<Category>, List<SeriesItem>> = withContext(Dispatchers.IO) {
        val cats = readCats("series_cats.json")
        // A missing or unparseable ad becomes 0, the same as for VOD items.
        val items = readMaps("series.json").mapNotNull { m ->
            val id = m["i"] ?: return@mapNotNull null
            SeriesItem(
                id = id, name = m["n"].orEmpty(), cover = m["cv"].orEmpty(),
                categoryId = m["c"].orEmpty(), plot = m["p"].orEmpty(),
                added = m["ad"]?.toLongOrNull() ?: 0,
            )
        }
        cats to items
    }
}
