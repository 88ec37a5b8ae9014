/*
 * Writes the live delay as text, which LiveDelayCollector parses back.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

// Élő késleltetés mentése, 1..3 közé szorítva.
internal class LiveDelayEdit(private val delay: Int) {

    suspend operator fun invoke(preferences: MutablePreferences) {
        // For example, 5 is stored as "3".
        preferences[Prefs.K.LIVE_DELAY] = delay.coerceIn(1, 3).toString()
    }
}
