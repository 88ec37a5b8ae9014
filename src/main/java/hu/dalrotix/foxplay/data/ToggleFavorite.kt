package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

/** Adds the id to the favorites if it is missing, removes it otherwise. */
internal suspend fun toggleFavoriteInPreferences(p: MutablePreferences, id: String) {
    // A missing key counts as empty, so the first toggle adds the id.
    val cur = p[Prefs.K.FAVORITES] ?: emptySet()
    p[Prefs.K.FAVORITES] = if (cur.contains(id)) cur - id else cur + id
}
