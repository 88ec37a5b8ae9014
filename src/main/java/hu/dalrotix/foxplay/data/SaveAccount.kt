/*
 * Writes all five account fields to their own preference keys; clearAccount later removes these
 * same keys.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAccount(a: Account) {
    this[Prefs.K.MODE] = a.mode
    this[Prefs.K.SERVER] = a.server
    this[Prefs.K.USER] = a.username
    this[Prefs.K.PASS] = a.password
    this[Prefs.K.M3U] = a.m3uUrl
}
