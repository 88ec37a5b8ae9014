package hu.dalrotix.foxplay.data

import androidx.datastore.preferences.core.MutablePreferences

// TS-preferencia: bekapcsolva az id bekerül a halmazba, kikapcsolva kikerül belőle.
internal class TsPrefEdit(private val on: Boolean, private val id: String) {

    suspend operator fun invoke(preferences: MutablePreferences) {
        // A missing set counts as empty, so the first enable creates it.
        val s = preferences[Prefs.K.TS_PREF].orEmpty()
        // Adding a present id or removing an absent one leaves the set unchanged.
        preferences[Prefs.K.TS_PREF] = if (on) s + id else s - id
    }
}
