/*
 * Exposes a single named preferences DataStore that SessionStore uses for all its reads and edits.
 */
package com.priterio.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "priterio-session")
