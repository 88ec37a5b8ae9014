/*
 * Maps the preferences stream to the recents list by wrapping the downstream collector in
 * PrefsRecentsCollector on each collect.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PrefsRecentsFlow(private val flow: Flow<Preferences>) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        flow.collect(PrefsRecentsCollector(collector))
    }
}
