/*
 * Maps the preferences stream to decoded WATCH_POS maps, one per snapshot, by wrapping the
 * downstream collector in PrefsWatchPosCollector on each collect.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefsWatchPosFlow(private val flow: Flow<Preferences>) : Flow<Map<String, Triple<Long, Long, Long>>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Triple<Long, Long, Long>>>) {
        flow.collect(PrefsWatchPosCollector(collector))
    }
}
