/*
 * Exposes stored preferences as a stream of Account values by wrapping the downstream collector in
 * PrefsAccountCollector on each collect.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefsAccountFlow(private val flow: Flow<Preferences>) : Flow<Account?> {
    override suspend fun collect(collector: FlowCollector<Account?>) {
        flow.collect(PrefsAccountCollector(collector))
    }
}
