/*
 * Stores the ids as one comma-joined string, e.g. [a, b] becomes "a,b".
 */
package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveChannelOrder(ids: List<String>) {
    this[Prefs.K.CHANNEL_ORDER] = ids.joinToString(",")
}
