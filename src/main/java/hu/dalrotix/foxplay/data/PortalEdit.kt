package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

// A mentett portál-URL tisztítása (szóköz-nyesés, záró perjelek levágása).
internal class PortalEdit(private val url: String) {

    suspend operator fun invoke(preferences: MutablePreferences) {
        // Trimming comes first so slashes before trailing spaces are reached, e.g. " a/b// "
        // becomes "a/b".
        preferences[Prefs.K.PORTAL] = url.trim().trimEnd('/')
    }
}
