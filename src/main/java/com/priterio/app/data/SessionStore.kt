/*
 * Persists login tokens, the user's email, a pending invite code and a tutorial flag in the shared
 * preferences DataStore. The session flow maps every stored snapshot to a Session or null, while
 * save, updateTokens and clear edit the token entries. The invite and tour values are read once
 * from the current snapshot rather than observed.
 */
package com.priterio.app.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SessionStore(private val context: Context) {

    private val accessKey = stringPreferencesKey("access")
    private val refreshKey = stringPreferencesKey("refresh")
    private val emailKey = stringPreferencesKey("email")
    private val inviteKey = stringPreferencesKey("pending-invite")
    private val tourKey = booleanPreferencesKey("tour-done")

    val session: Flow<Session?> = context.sessionDataStore.data.map { prefs ->
        val access = prefs[accessKey]
        val refresh = prefs[refreshKey]
        // Emits null unless both tokens exist; a missing email becomes an empty string, as happens
        // after updateTokens on a store that save never wrote.
        if (access != null && refresh != null) {
            Session(access, refresh, prefs[emailKey].orEmpty())
        } else {
            null
        }
    }

    suspend fun save(response: AuthResponse) {
        context.sessionDataStore.edit { prefs ->
            prefs[accessKey] = response.accessToken
            prefs[refreshKey] = response.refreshToken
            prefs[emailKey] = response.user.email
        }
    }

    /**
     * Leaves the stored email untouched, so the session keeps the address written by the last
     * save.
     */
    suspend fun updateTokens(access: String, refresh: String) {
        context.sessionDataStore.edit { prefs ->
            prefs[accessKey] = access
            prefs[refreshKey] = refresh
        }
    }

    /** The pending invite code. */
    suspend fun pendingInvite(): String? = context.sessionDataStore.data.first()[inviteKey]

    suspend fun savePendingInvite(code: String?) {
        // A null, empty or whitespace-only code deletes the entry instead of storing it.
        context.sessionDataStore.edit { prefs ->
            if (code.isNullOrBlank()) prefs.remove(inviteKey) else prefs[inviteKey] = code
        }
    }

    /** Tutorial already seen? A local flag. */
    suspend fun tourDone(): Boolean = context.sessionDataStore.data.first()[tourKey] ?: false

    suspend fun markTourDone() {
        context.sessionDataStore.edit { prefs -> prefs[tourKey] = true }
    }

    /**
     * Removes only the three session keys, so the pending invite code and the tour flag survive
     * logout.
     */
    suspend fun clear() {
        context.sessionDataStore.edit { prefs ->
            prefs.remove(accessKey)
            prefs.remove(refreshKey)
            prefs.remove(emailKey)
        }
    }
}
