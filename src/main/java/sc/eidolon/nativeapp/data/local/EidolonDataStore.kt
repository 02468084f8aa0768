package sc.eidolon.nativeapp.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app's one settings DataStore, read and written by [PreferencesStore]. */
val Context.eidolonDataStore: DataStore<Preferences> by preferencesDataStore(name = "eidolon")
