/*
 * Maps each preferences snapshot to the stored live delay, clamped to 1..3.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LiveDelayCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Missing or unparsable text yields 2; "0" yields 1.
        collector.emit((value[Prefs.K.LIVE_DELAY] ?: "2").toIntOrNull()?.coerceIn(1, 3) ?: 2)
    }
}
