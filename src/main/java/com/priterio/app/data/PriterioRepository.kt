package com.priterio.app.data

import kotlinx.serialization.json.JsonElement

/**
 * login, verifyOtp and register hand their responses to persist; the other calls store nothing.
 */
class PriterioRepository(
    private val api: PriterioApi,
    private val sessionStore: SessionStore,
    private val tokens: TokenHolder,
) {
    // --- Auth ---

    suspend fun login(email: String, password: String): AuthResponse = call {
        // Only the email is trimmed; the password is sent exactly as typed.
        api.login(LoginBody(email.trim(), password)).also { persist(it) }
    }

    suspend fun requestOtp(identifier: String): OtpRequested = call {
        api.requestOtp(OtpRequestBody(identifier.trim()))
    }

    /** Verifies the one-time code, sending any pending invite code along;
     *  the invite is cleared once the response has been persisted. */
    suspend fun verifyOtp(identifier: String, code: String): AuthResponse = call {
        val invite = sessionStore.pendingInvite()
        api.verifyOtp(OtpVerifyBody(identifier.trim(), code.trim(), inviteCode = invite))
            .also {
                persist(it)
                // If the request or persist throws, this line is skipped, so the invite stays
                // stored and a retry sends it again.
                if (invite != null) sessionStore.savePendingInvite(null)
            }
    }

    suspend fun register(email: String, password: String, name: String): AuthResponse = call {
        // Any pending invite code is sent with the registration.
        val invite = sessionStore.pendingInvite()
        api.register(
            RegisterBody(
                email.trim(), password, name.trim().ifBlank { null },
                inviteCode = invite,
            )
        ).also {
            // A failed registration leaves the pending invite in place for the next attempt.
            persist(it)
            // Clear the invite once it has been used.
            if (invite != null) sessionStore.savePendingInvite(null)
        }
    }

    suspend fun savePendingInvite(code: String?) = sessionStore.savePendingInvite(code)

    suspend fun pendingInvite(): String? = sessionStore.pendingInvite()

    suspend fun tourDone(): Boolean = sessionStore.tourDone()
    suspend fun markTourDone() = sessionStore.markTourDone()

    /**
     * A blank token counts as logged out, although accessToken still returns it.
     */
    fun isLoggedIn(): Boolean = !tokens.access.isNullOrBlank()

    fun accessToken(): String? = tokens.access

    suspend fun passwordCode(): CodeSent = call { api.passwordCode() }

    /** A blank currentPassword or code is sent as null. */
    suspend fun changePassword(newPassword: String, currentPassword: String?, code: String?): JsonElement =
        call {
            api.changePassword(
                ChangePasswordBody(
                    newPassword,
                    currentPassword?.ifBlank { null },
                    code?.ifBlank { null },
                )
            )
        }

    suspend fun requestMobile(mobile: String): CodeSent = call {
        api.requestMobile(MobileBody(mobile.trim()))
    }

    suspend fun verifyMobile(mobile: String, code: String): JsonElement = call {
        api.verifyMobile(MobileBody(mobile.trim(), code.trim()))
    }
}
