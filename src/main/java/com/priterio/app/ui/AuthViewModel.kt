package com.priterio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Profile
import com.priterio.app.data.userMessage
import kotlinx.coroutines.launch

class AuthViewModel(private val repo: PriterioRepository) : ViewModel() {
    /**
     * The payload is Unit, so only loading and error ever change here.
     */
    var state by mutableStateOf(UiState(Unit, false))
        private set

    /**
     * Registers ([register] true) or logs in with email and password, then loads
     * the profile. Surfaces a failure message and never calls [onSuccess] on error.
     */
    fun submit(register: Boolean, name: String, email: String, password: String,
               onSuccess: (Profile) -> Unit) {
        viewModelScope.launch {
            // Any earlier error is cleared before each new attempt.
            state = state.copy(loading = true, error = null)
            try {
                if (register) {
                    repo.register(email, password, name)
                } else {
                    repo.login(email, password)
                }
                // The profile load is inside the same try, so if it fails the error is shown and
                // onSuccess is skipped even after a successful login.
                val profile = repo.profile()
                // Loading is cleared before onSuccess runs, so the callback sees a settled state.
                state = state.copy(loading = false)
                onSuccess(profile)
            } catch (e: Exception) {
                state = state.copy(loading = false, error = e.userMessage("ورود ناموفق بود"))
            }
        }
    }

    /** Ask the backend to send a one-time code to [identifier]; [onSent] gets the masked target. */
    fun requestCode(identifier: String, onSent: (masked: String) -> Unit) {
        viewModelScope.launch {
            state = state.copy(loading = true, error = null)
            try {
                val sent = repo.requestOtp(identifier)
                state = state.copy(loading = false)
                // onSent runs only after the code request succeeds.
                onSent(sent.masked)
            } catch (e: Exception) {
                state = state.copy(loading = false, error = e.userMessage("ارسال کد ناموفق بود"))
            }
        }
    }

    /** Verify the one-time [code] for [identifier], then load the profile. */
    fun verifyCode(identifier: String, code: String, onSuccess: (Profile) -> Unit) {
        viewModelScope.launch {
            state = state.copy(loading = true, error = null)
            try {
                // A failed verification and a failed profile load both reach the catch with one
                // shared fallback message.
                repo.verifyOtp(identifier, code)
                val profile = repo.profile()
                state = state.copy(loading = false)
                onSuccess(profile)
            } catch (e: Exception) {
                state = state.copy(loading = false, error = e.userMessage("ورود ناموفق بود"))
            }
        }
    }
}
