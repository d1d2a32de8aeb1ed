package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Order tracking: opens the order, an existing ticket, or a new ticket for an auction. */
class TrackingRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // A missing id becomes an empty string. Product taps open "ticket-new/<orderId>/<aid>",
        // pairing this order with the tapped item.
        val id = entry.arguments?.getString("id") ?: ""
        TrackingScreen(
            orderId = id,
            onBack = { nav.popBackStack() },
            onOpenOrder = { nav.navigate("order/$id") },
            onOpenTicket = { ticketId -> nav.navigate("ticket/$ticketId") },
            onOpenProduct = { aid -> nav.navigate("ticket-new/$id/$aid") },
        )
    }
}
