/*
 * Decodes the JSON object stored under WATCH_POS into a map from string keys to three Long values
 * and emits it for every snapshot.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class PrefsWatchPosCollector(
    private val collector: FlowCollector<Map<String, Triple<Long, Long, Long>>>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[Prefs.K.WATCH_POS]
        val items: Map<String, Triple<Long, Long, Long>> = if (raw == null) {
            emptyMap()
        } else {
            // Stored as a JSON object of arrays; unreadable data gives an empty map
            try {
                val obj = JSONObject(raw)
                val map = HashMap<String, Triple<Long, Long, Long>>()
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val arr = obj.getJSONArray(key)
                    // getLong needs the first two elements and optLong gives 0 for a missing
                    // third, so [5,10] becomes (5, 10, 0); a missing first or second element
                    // throws, and the catch empties the whole map.
                    map[key] = Triple(arr.getLong(0), arr.getLong(1), arr.optLong(2))
                }
                map
            } catch (e: Exception) {
                emptyMap()
            }
        }
        collector.emit(items)
    }
}
