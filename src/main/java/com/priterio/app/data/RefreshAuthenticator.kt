/*
 * Acts as an OkHttp authenticator for challenged responses. It exchanges the held refresh token
 * for a new token pair, writes the pair to TokenHolder and SessionStore, and retries the request
 * with a new Bearer header.
 */
package com.priterio.app.data

import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

internal class RefreshAuthenticator(
    private val tokens: TokenHolder,
    private val refreshApi: PriterioApi,
    private val sessionStore: SessionStore,
) : Authenticator {
    override fun authenticate(route: Route?, response: Response): Request? {
        // Give up if the request was already retried once after a refresh.
        val attempts = responseCount(response)
        // A count of 1 means this is the first response; 2 means one retry already happened, so
        // returning null stops any further attempts.
        if (attempts >= 2) return null
        val refresh = tokens.refresh ?: return null
        // Any exception from the refresh call becomes null, so OkHttp gives up and returns the
        // challenged response.
        val pair = runCatching { runBlocking { refreshApi.refresh(RefreshBody(refresh)) } }.getOrNull()
            ?: return null
        tokens.access = pair.accessToken
        tokens.refresh = pair.refreshToken
        // Both in-memory tokens are replaced before the pair is persisted, so later requests use
        // the new pair.
        runBlocking { sessionStore.updateTokens(pair.accessToken, pair.refreshToken) }
        return response.request.newBuilder()
            .header("Authorization", "Bearer ${pair.accessToken}")
            .build()
    }

    private fun responseCount(response: Response): Int {
        // Counts this response plus each earlier response in the chain.
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }
}
