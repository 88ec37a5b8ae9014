/*
 * Maps the preferences stream to the favorites set by wrapping the downstream collector in
 * PrefsFavoritesCollector on each collect.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefsFavoritesFlow(private val flow: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        flow.collect(PrefsFavoritesCollector(collector))
    }
}
