/*
 * Remembers the given message id, overwriting whatever id was stored before.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastMsgId(id: String) {
    this[Prefs.K.LAST_MSG_ID] = id
}
