/*
 * Shows one order by its id route argument and maps back, tracking and new complaint actions to
 * navigation.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Order detail: tracking, and a new complaint about the order. */
class OrderRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // A missing id becomes an empty string, which then also goes into the tracking and
        // complaint routes.
        val id = entry.arguments?.getString("id") ?: ""
        OrderScreen(
            orderId = id,
            onBack = { nav.popBackStack() },
            onTrack = { nav.navigate("tracking/$id") },
            onNewTicket = { nav.navigate("complaint-new/order/$id") },
        )
    }
}
