/*
 * Exposes the parental switch as a Flow<Boolean>, mapping every upstream preferences emission
 * through ParentalOnCollector.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ParentalOnFlow(private val source: Flow<Preferences>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ParentalOnCollector(collector))
    }
}
