package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

import org.json.JSONArray
import org.json.JSONObject

// Stores [position, duration, saved-at] per key in a JSON map.
internal fun MutablePreferences.saveWatchPos(key: String, posMs: Long, durMs: Long) {
    // Missing or corrupt stored JSON starts a fresh map instead of failing the save.
    val map = try { JSONObject(this[Prefs.K.WATCH_POS] ?: "{}") } catch (e: Exception) { JSONObject() }
    map.put(key, JSONArray().put(posMs).put(durMs).put(System.currentTimeMillis()))
    // cap at 250 entries: evict the entry with the oldest timestamp.
    if (map.length() > 250) {
        var oldest: String? = null
        var oldestTs = Long.MAX_VALUE
        map.keys().forEach { k ->
            val ts = map.getJSONArray(k).optLong(2)
            if (oldest == null || ts < oldestTs) { oldestTs = ts; oldest = k }
        }
        oldest?.let { map.remove(it) }
    }
    this[Prefs.K.WATCH_POS] = map.toString()
}
