/*
 * Maps the preferences stream to the portal address by wrapping the downstream collector in
 * PrefsPortalCollector on each collect.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefsPortalFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(PrefsPortalCollector(collector))
    }
}
