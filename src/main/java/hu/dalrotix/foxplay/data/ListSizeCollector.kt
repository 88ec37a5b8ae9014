/*
 * Turns each preferences snapshot into a list size clamped to 1..4.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ListSizeCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // A missing or non-numeric value gives 2; "7" gives 4.
        collector.emit((value[Prefs.K.LIST_SIZE] ?: "2").toIntOrNull()?.coerceIn(1, 4) ?: 2)
    }
}
