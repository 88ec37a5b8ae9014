package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

// Moves the id to the front of the recents list, keeping at most 12 entries.
internal fun MutablePreferences.recordRecent(id: String) {
    // A missing or empty value yields an empty list, not one blank id.
    val list = (this[Prefs.K.RECENTS] ?: "").split(",").filter { it.isNotEmpty() }.toMutableList()
    // Removing first keeps ids unique, so a repeat just moves forward.
    list.remove(id); list.add(0, id)
    this[Prefs.K.RECENTS] = list.take(12).joinToString(",")
}
