/*
 * Looks up the order's open ticket among the repository's tickets, then opens it or starts a new
 * one for the auction, reporting failures through shared Compose state.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage
import java.util.concurrent.CancellationException

/** Opens the existing open ticket for order [id], or starts a new ticket for [auctionId]. */
internal suspend fun openTrackedTicket(
    repo: PriterioRepository,
    id: String,
    onTicket: (String) -> Unit,
    onNewTicket: (String) -> Unit,
    auctionId: String,
    followError: MutableState<String?>,
    following: MutableState<Boolean>,
) {
    try {
        val open = openOrderTicketId(repo.tickets(), id)
        if (open != null) onTicket(open) else onNewTicket(auctionId)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being shown as an error.
        throw e
    } catch (e: Exception) {
        followError.value = e.userMessage("باز کردن پشتیبانی ناموفق بود")
    } finally {
        // This runs on success, failure and cancellation alike, so the following flag is always
        // cleared.
        following.value = false
    }
}
