/*
 * Clamps the size to 1..4 and stores it as text, e.g. 7 becomes "4".
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setListSize(v: Int) {
    this[Prefs.K.LIST_SIZE] = v.coerceIn(1, 4).toString()
}
