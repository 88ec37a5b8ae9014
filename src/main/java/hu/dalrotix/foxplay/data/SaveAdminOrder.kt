/*
 * Stores the given JSON text as it is, without parsing or checking it.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveAdminOrder(json: String) {
    this[Prefs.K.ADMIN_ORDER] = json
}
