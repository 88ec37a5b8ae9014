/*
 * Turns each Preferences snapshot into one Account, or null, and passes it straight to the wrapped
 * collector, so every upstream emission gives exactly one downstream emission.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PrefsAccountCollector(private val collector: FlowCollector<Account?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val mode = value[Prefs.K.MODE]
        // No account is configured while the mode is missing or empty
        collector.emit(
            if (mode.isNullOrEmpty()) {
                null
            } else {
                // Only the mode has to be present; a missing server, user, pass or M3U value
                // becomes an empty string.
                Account(
                    mode,
                    value[Prefs.K.SERVER].orEmpty(),
                    value[Prefs.K.USER].orEmpty(),
                    value[Prefs.K.PASS].orEmpty(),
                    value[Prefs.K.M3U].orEmpty()
                )
            }
        )
    }
}
