package com.priterio.app.data

import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

class PriterioRepository(
    private val api: PriterioApi,
    private val sessionStore: SessionStore,
    private val tokens: TokenHolder,
) {
    // ───────────────────────── Cart ─────────────────────────

    /** Remove an auction from the active cart. */
    suspend fun removeCart(auctionId: String): CartResponse = call { api.removeCart(auctionId) }

    // ───────────────────────── Orders ─────────────────────────

    suspend fun orders(): List<Order> = call { api.orders() }

    suspend fun order(id: String): Order = call { api.order(id) }

    /** Reveal an order's private digital delivery content. Throws ApiException on 4xx/5xx. */
    suspend fun digitalContent(orderId: String): RevealedDigital = call { api.orderDigital(orderId) }

    /** Open a dispute on an order with the trimmed reason. Failures surface as [ApiException]. */
    suspend fun dispute(orderId: String, reason: String) {
        // Only failure matters here; the reply is discarded.
        call { api.disputeOrder(orderId, DisputeBody(reason.trim())) }
    }

    // ─────────────────────── Map config ───────────────────────

    suspend fun mapConfig(): MapConfig = call { api.mapConfig() }

    // ──────────────────── Saved addresses ────────────────────

    suspend fun addresses(): List<Address> = call { api.addresses() }

    /** Create (id = null) or update (id given) an address. Returns the full refreshed list. */
    suspend fun saveAddress(id: String?, body: AddressBody): List<Address> =
        call { if (id == null) api.createAddress(body) else api.updateAddress(id, body) }

    suspend fun deleteAddress(id: String): List<Address> = call { api.deleteAddress(id) }

    // ───────────────────── Notice centre ─────────────────────

    suspend fun notices(): NoticePage = call { api.notices() }

    /** Mark every notice read server-side. */
    suspend fun markNoticesRead(): JsonElement = call { api.markNoticesRead() }

    // ───────────────────────── Internals ─────────────────────────

    private suspend fun persist(res: AuthResponse) {
        // The holder is updated before the store, so requests made during the save already use the
        // new tokens.
        tokens.access = res.accessToken
        tokens.refresh = res.refreshToken
        sessionStore.save(res)
    }

    private suspend fun <T> call(block: suspend () -> T): T {
        // Read before the request runs, so the check below compares against the token this request
        // actually carried.
        val sentToken = tokens.access
        return try {
            block()
        } catch (e: HttpException) {
            // The error body can be read only once, so it is kept as a string for both parsers. It
            // is null when the failure carried no body.
            val raw = e.response()?.errorBody()?.string()
            val apiErr = ApiException(e.code(), parseApiError(raw, e.code()), parseApiCode(raw))
            // Only drop the session if the token that was sent is still the current one;
            // a newer token means the session was already renewed meanwhile.
            if (isSessionExpired(apiErr) && tokens.access == sentToken) {
                tokens.access = null
                tokens.refresh = null
                sessionStore.clear()
                SessionExpiry.signal()
            }
            // Rethrown whether or not the session was dropped, so HTTP failures always reach
            // callers as ApiException. Other exceptions pass through unwrapped.
            throw apiErr
        }
    }
}
