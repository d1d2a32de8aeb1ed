/*
 * Checks the trimmed promo text with the repository as a "cartPercent" code for one auction and
 * price. On success the quote goes into applied; on failure a user message goes into promoError.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.PromoQuote
import com.priterio.app.data.userMessage
import java.util.concurrent.CancellationException

internal suspend fun applyPromo(
    repository: PriterioRepository,
    auctionId: String,
    price: Double,
    promoError: MutableState<String?>,
    promo: MutableState<String>,
    applied: MutableState<PromoQuote?>,
) {
    // The old error is cleared before the new check. On failure applied is not assigned, so it
    // keeps its earlier quote.
    promoError.value = null
    try {
        val code = promo.value.trim()
        applied.value = repository.checkPromo(code, "cartPercent", auctionId, price)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so it is not shown as an invalid-code message.
        throw error
    } catch (error: Exception) {
        promoError.value = error.userMessage("کد معتبر نیست")
    }
}
