package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `ticket-new` — création de billet sans commande ni enchère attachées.
 * Après création, le fil de la nouvelle demande s'ouvre (`ticket/{id}`)
 * en effaçant cet écran de saisie de la pile.
 */
internal class NewTicketRoute(private val nav: NavHostController) {

    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") it: NavBackStackEntry) {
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
