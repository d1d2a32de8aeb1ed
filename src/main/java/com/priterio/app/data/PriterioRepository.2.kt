package com.priterio.app.data

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Repository over [PriterioApi]; every call goes straight to the network through [call].
 */
@Singleton
class PriterioRepository @Inject constructor(
    val api: PriterioApi,
    private val sessionStore: SessionStore,
    private val tokens: TokenHolder,
) {
    suspend fun setNotifyChannel(channel: String): Profile =
        call { api.updateNotifyChannel(NotifyChannelBody(channel)) }

    suspend fun botStatus(): BotStatus = call { api.botStatus() }
    suspend fun botLink(platform: String): BotLink = call { api.botLink(BotLinkBody(platform)) }
    suspend fun unlinkBot(platform: String): BotStatus = call { api.unlinkBot(platform) }

    suspend fun onboarding(): Onboarding = call { api.onboarding() }

    suspend fun updateOnboarding(step: Int, interests: List<String>? = null): Onboarding =
        call { api.updateOnboarding(OnboardingBody(step, interests)) }

    /** Server-provided app content looked up by [key]. */
    suspend fun content(key: String): PlatformContent = call { api.content(key) }

    /**
     * Logs out: revoke the refresh token server-side (best effort), then drop everything
     * local.
     */
    suspend fun logout() {
        // Read the refresh token before the fields below are nulled; it is needed for the server
        // revoke.
        val refresh = tokens.refresh
        if (!refresh.isNullOrBlank()) {
            // runCatching swallows any failure, so network errors never stop the local clearing
            // below.
            runCatching { api.logout(RefreshBody(refresh)) }
        }
        // Local tokens and session are cleared whether or not the revoke succeeded, or when no
        // refresh token existed.
        tokens.access = null
        tokens.refresh = null
        sessionStore.clear()
    }

    suspend fun profile(): Profile = call { api.profile() }

    suspend fun updateProfile(body: ProfileBody): Profile = call { api.updateProfile(body) }

    /**
     * Only nationalCode is trimmed; birthDate is sent exactly as given.
     */
    suspend fun verifyKyc(nationalCode: String, birthDate: String): Profile =
        call { api.verifyKyc(KycBody(nationalCode.trim(), birthDate)) }

}
