/*
 * Reads recents, stored as one comma-separated string, and emits them as a list for every
 * snapshot, keeping order.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrefsRecentsCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key splits to [""], which the filter drops, so it emits an empty list; "a,,b"
        // emits [a, b].
        collector.emit((value[Prefs.K.RECENTS] ?: "").split(",").filter { it.isNotEmpty() })
    }
}
