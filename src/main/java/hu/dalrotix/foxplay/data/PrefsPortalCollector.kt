/*
 * Emits the stored portal address for each snapshot; only an absent key falls back to the fixed
 * default, while an empty string passes through.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrefsPortalCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[Prefs.K.PORTAL] ?: "https://portal.example")
    }
}
