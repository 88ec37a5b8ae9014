/*
 * Exposes the live delay as a Flow<Int> by passing every upstream preferences emission through
 * LiveDelayCollector.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveDelayFlow(private val source: Flow<Preferences>) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(LiveDelayCollector(collector))
    }
}
