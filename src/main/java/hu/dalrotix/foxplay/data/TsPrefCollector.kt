/*
 * Emits the stored TS preference id set for each snapshot, or an empty set when the key is absent.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TsPrefCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.K.TS_PREF] ?: emptySet())
    }
}
