/*
 * Reads the channel order, stored as one comma-separated string, and emits it as a list for every
 * snapshot.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrefsChannelOrderCollector(private val collector: FlowCollector<List<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key splits to [""], which the filter drops, so it emits an empty list; "a,,b"
        // emits [a, b] and keeps duplicates.
        collector.emit((value[Prefs.K.CHANNEL_ORDER] ?: "").split(",").filter { it.isNotEmpty() })
    }
}
