/*
 * Remembers the given developer message id, overwriting the stored one without comparing.
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLastDevMsgId(id: String) {
    this[Prefs.K.LAST_DEV_MSG_ID] = id
}
