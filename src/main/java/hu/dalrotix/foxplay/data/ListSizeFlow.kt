package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListSizeFlow(private val flow: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every upstream Preferences snapshot goes through ListSizeCollector, which emits into the
        // caller's collector.
        flow.collect(ListSizeCollector(collector))
    }
}
