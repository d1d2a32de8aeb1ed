package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `ticket-new` — creating a ticket with no order or auction attached.
 * After creation, the new request's thread opens (`ticket/{id}`)
 * and this entry screen is removed from the stack.
 */
internal class NewTicketRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // Typed explicitly as () -> Unit, the same shape the screen expects for onBack.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onCreated = remember(nav) {
            { id: String ->
                nav.navigate("ticket/$id") {
                    // Removing ticket-new means back from the new thread returns to whatever
                    // opened the form, not to the form.
                    popUpTo("ticket-new") { inclusive = true }
                }
            }
        }
        NewTicketScreen(onBack = onBack, onCreated = onCreated)
    }
}
