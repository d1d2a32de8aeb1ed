/*
 * Checks out an auction unless it is already settled. With the promo code, if any, it marks the
 * auction's revision as changed and opens the resulting order. On success it returns a status
 * text. An ApiException goes to redirectOnShortfall along with the deposit and coin handlers.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.ApiException
import com.priterio.app.data.Auction
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.PromoQuote

internal suspend fun checkoutPayment(
    repository: PriterioRepository,
    settled: Boolean,
    auctionId: String,
    auction: Auction?,
    onDeposit: () -> Unit,
    onCoin: () -> Unit,
    applied: MutableState<PromoQuote?>,
    onOrder: (String) -> Unit,
    onTracking: (String) -> Unit,
): String? {
    // An already settled auction returns null without calling the repository.
    if (settled) return null
    try {
        // Deals are checked out without a promo code.
        val offerCode = if (auction?.isDeal == true) {
            null
        } else {
            applied.value?.code
        }
        val orderId = repository.checkout(auctionId, offerCode)
        // Runs only after checkout returns an order id.
        AuctionRevision.changed(auctionId)
        openPaymentOrder(auction, onOrder, onTracking, orderId)
        return "پرداخت شد"
    } catch (error: ApiException) {
        // Only ApiException is caught here, so other exceptions, including cancellation, reach the
        // caller.
        redirectOnShortfall(error, ShortfallHandlers(onDeposit, onCoin))
    }
}
