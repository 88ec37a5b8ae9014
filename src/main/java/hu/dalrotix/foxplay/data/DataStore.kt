package hu.dalrotix.foxplay.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Az alkalmazás egyetlen beállítás-tára. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
