/*
 * Stores the given device code in preferences, replacing any earlier value.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.deviceCode(code: String) {
    set(Prefs.K.DEVICE_CODE, code)
}
