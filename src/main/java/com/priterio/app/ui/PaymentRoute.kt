/*
 * Shows the payment screen for the route's session id, with side trips to deposit and wallet
 * conversion. After payment, tracking or the order page opens in place of the checkout flow.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal class PaymentRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // A missing "id" argument gives "", the same fallback CheckoutRoute uses.
        val sessionId = entry.arguments?.getString("id").orEmpty()
        PaymentScreen(
            sessionId = sessionId,
            onBack = { nav.popBackStack() },
            onHome = { nav.openHome() },
            onDeposit = { nav.navigate("deposit") },
            onOpenConvert = { nav.navigate("wallet/convert") },
            onTrack = { orderId ->
                nav.navigate("tracking/$orderId") {
                    // This pops back to the "checkout/{id}" route pattern, inclusive. It removes
                    // checkout and everything above it, including this payment screen, before
                    // pushing tracking, so Back from tracking skips the finished checkout.
                    popUpTo("checkout/{id}") { inclusive = true }
                }
            },
            onOpenOrder = { orderId ->
                nav.navigate("order/$orderId") {
                    // Same back stack trimming as onTrack, so the order page replaces checkout and
                    // payment rather than stacking on them.
                    popUpTo("checkout/{id}") { inclusive = true }
                }
            },
        )
    }
}
