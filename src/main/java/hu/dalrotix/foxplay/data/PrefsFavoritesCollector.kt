/*
 * Emits the stored favorites set for each preferences snapshot, giving an empty set when the key
 * is absent, never null.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrefsFavoritesCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.K.FAVORITES] ?: emptySet())
    }
}
