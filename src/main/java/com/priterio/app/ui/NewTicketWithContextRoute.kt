/*
 * Pulls the order and auction ids from the back-stack entry and gives them, with back and creation
 * callbacks, to the ticket screen, which opens the new thread in place of this entry.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `ticket-new/{orderId}/{auctionId}` — the same [NewTicketScreen] as
 * [NewTicketRoute], but with the order/auction passed to the screen
 * (a missing argument is passed as `""`).
 */
internal class NewTicketWithContextRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        val orderId = entry.arguments?.getString("orderId") ?: ""
        val auctionId = entry.arguments?.getString("auctionId") ?: ""
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        // Keyed on both ids because the lambda builds its pop route from them; keyed only on nav,
        // it would keep the first ids.
        val onCreated = remember(nav, orderId, auctionId) {
            { id: String ->
                nav.navigate("ticket/$id") {
                    // For order "5" and auction "9" this pops "ticket-new/5/9", so back from the
                    // thread skips this form.
                    popUpTo("ticket-new/$orderId/$auctionId") { inclusive = true }
                }
            }
        }
        NewTicketScreen(onBack = onBack, onCreated = onCreated, orderId = orderId, auctionId = auctionId)
    }
}
