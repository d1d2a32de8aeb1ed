/*
 * Restores a saved session once at startup, then exposes whether an access token exists and
 * whether that check has finished.
 */
package com.priterio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priterio.app.data.AppContainer
import com.priterio.app.data.restoreSession
import kotlinx.coroutines.launch

class GateViewModel(private val container: AppContainer) : ViewModel() {
    var ready by mutableStateOf(false)
        private set
    var loggedIn by mutableStateOf(false)
        private set

    init {
        viewModelScope.launch {
            container.restoreSession()
            loggedIn = !container.tokens.access.isNullOrBlank()
            // Set last, so anything waiting on ready already sees the final loggedIn.
            ready = true
        }
    }
}
