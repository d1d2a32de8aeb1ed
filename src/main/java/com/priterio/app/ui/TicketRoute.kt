package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `ticket/{id}` — the thread of a support request, as a full
 * screen. A missing `id` argument is passed as `""`.
 */
internal class TicketRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("id") ?: ""
        // remember(nav) keeps one back callback per controller, so TicketScreen gets the same
        // instance across recompositions.
        TicketScreen(id = id, onBack = remember(nav) { { nav.popBackStack() } })
    }
}
