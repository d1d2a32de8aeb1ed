/*
 * Shows the checkout for the session id in the route. It also watches the saved state key
 * "selectedAddressId", so an id written back by the "address-pick" screen (opened through
 * onAddAddress) recomposes checkout with that address. Paying pushes "payment/<sessionId>".
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal class CheckoutRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // A missing "id" argument becomes "", which then flows into the "payment/" route.
        val sessionId = entry.arguments?.getString("id").orEmpty()
        // This stays null until the picker sets the key. collectAsState turns each later write
        // into a recomposition.
        val selectedAddressId = entry.savedStateHandle
            .getStateFlow<String?>("selectedAddressId", null)
            .collectAsState()
            .value
        CheckoutScreen(
            sessionId = sessionId,
            selectedAddressId = selectedAddressId,
            onBack = { nav.popBackStack() },
            onHome = { nav.openHome() },
            onPay = { nav.navigate("payment/$sessionId") },
            onOpenOrder = { id -> nav.navigate("order/$id") },
            onAddAddress = { nav.navigate("address-pick") },
        )
    }
}
