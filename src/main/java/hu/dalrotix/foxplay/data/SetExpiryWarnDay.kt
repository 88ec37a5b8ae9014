/*
 * Stores the given day string unchanged, replacing any previously saved day.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setExpiryWarnDay(day: String) {
    this[Prefs.K.EXPIRY_WARN_DAY] = day
}
