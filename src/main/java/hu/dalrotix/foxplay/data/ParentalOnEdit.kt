/*
 * Stores the parental switch in the text form that ParentalOnCollector reads back.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

// Szülői felügyelet kapcsolója: "1" = be, "" = ki.
internal class ParentalOnEdit(private val on: Boolean) {

    suspend operator fun invoke(preferences: MutablePreferences) {
        // Turning it off writes a value rather than removing the key.
        preferences[Prefs.K.PARENTAL_ON] = if (on) "1" else ""
    }
}
