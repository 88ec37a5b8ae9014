/*
 * Stores the PIN exactly as given, with no trimming or format check.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

// Szülői PIN mentése.
internal class ParentalPinEdit(private val pin: String) {

    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[Prefs.K.PARENTAL_PIN] = pin
    }
}
