/*
 * Exposes the TS preference id set as a Flow by passing every upstream preferences emission
 * through TsPrefCollector.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TsPrefFlow(private val source: Flow<Preferences>) : Flow<Set<String>> {

    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        source.collect(TsPrefCollector(collector))
    }
}
