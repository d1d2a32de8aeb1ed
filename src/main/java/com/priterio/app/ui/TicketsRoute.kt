package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `tickets` — the list of support requests, as a full
 * screen; leads to a ticket (`ticket/{id}`), a new request
 * (`ticket-new`) or the FAQ (`content/faq`).
 */
internal class TicketsRoute(private val nav: NavHostController) {

    /**
     * The back-stack entry is ignored because this route has no arguments.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        TicketsScreen(
            onBack = remember(nav) { { nav.popBackStack() } },
            onTicket = remember(nav) { { id -> nav.navigate("ticket/$id") } },
            onNewTicket = remember(nav) { { nav.navigate("ticket-new") } },
            onFaq = remember(nav) { { nav.navigate("content/faq") } },
        )
    }
}
