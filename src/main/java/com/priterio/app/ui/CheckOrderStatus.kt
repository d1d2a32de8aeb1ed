/*
 * Reloads the wallet, then looks for the order that lists this auction as an item. If one is
 * found, it is opened through openPaymentOrder. Otherwise a payment-not-confirmed note is put in
 * statusNote.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.Auction
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Wallet
import com.priterio.app.data.userMessage
import java.util.concurrent.CancellationException

internal suspend fun checkOrderStatus(
    wallet: ResourceViewModel<Wallet>,
    repository: PriterioRepository,
    auctionId: String,
    auction: Auction?,
    onOrder: (String) -> Unit,
    onTracking: (String) -> Unit,
    statusNote: MutableState<String?>,
    checking: MutableState<Boolean>,
) = try {
    wallet.reload()
    // The order for this auction is the one that contains it as an item.
    val order = repository.orders().firstOrNull { candidate ->
        candidate.items.any { item -> item.itemId == auctionId }
    }
    if (order != null) {
        openPaymentOrder(auction, onOrder, onTracking, order.id)
    } else {
        statusNote.value = "پرداخت هنوز تأیید نشده است."
    }
} catch (error: CancellationException) {
    // Cancellation is rethrown so the coroutine stops instead of showing a failure note.
    throw error
} catch (error: Exception) {
    statusNote.value = error.userMessage("بررسی وضعیت ناموفق بود")
} finally {
    // checking is reset on success, on failure and on cancellation.
    checking.value = false
}
