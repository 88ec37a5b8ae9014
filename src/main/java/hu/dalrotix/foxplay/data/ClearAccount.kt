package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Leaves device code, recents and watch positions untouched.
 */
internal fun MutablePreferences.clearAccount() {
    remove(Prefs.K.MODE)
    remove(Prefs.K.SERVER)
    remove(Prefs.K.USER)
    remove(Prefs.K.PASS)
    // also drop the remembered M3U url, so no stale value lingers.
    remove(Prefs.K.M3U)
    remove(Prefs.K.CHANNEL_ORDER)
}
