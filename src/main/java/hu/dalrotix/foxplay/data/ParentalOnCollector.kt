/*
 * Parental control reads as on only when the stored text is exactly "1"; any other value or a
 * missing key means off.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ParentalOnCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.K.PARENTAL_ON] == "1")
    }
}
