/*
 * Builds the account screen's twelve actions as navigation calls on one NavHostController and
 * passes them to AccountScreen in a fixed positional order. Each lambda is remembered with nav as
 * the key, so recomposition reuses it until the controller changes.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Account screen destination; each action navigates to its own route. */
internal class AccountDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Keying remember on nav makes a new controller produce fresh lambdas instead of keeping
        // ones bound to the old controller.
        val kycClick: () -> Unit =
            remember(nav) { { nav.navigate("kyc") } }
        val walletClick: () -> Unit =
            remember(nav) { { nav.navigate("wallet") } }
        val addressesClick: () -> Unit =
            remember(nav) { { nav.navigate("addresses") } }
        val ordersClick: () -> Unit =
            remember(nav) { { nav.navigate("orders") } }
        val logoutClick: () -> Unit =
            remember(nav) {
                {
                    // Clear the whole back stack so the user cannot navigate back after logout
                    nav.navigate("login") {
                        // Targeting the graph's own id with inclusive true removes the graph's
                        // start entry too, leaving login alone on the stack.
                        popUpTo(nav.graph.id) {
                            inclusive = true
                        }
                    }
                }
            }
        val settingsClick: () -> Unit =
            remember(nav) { { nav.navigate("settings") } }
        val referralClick: () -> Unit =
            remember(nav) { { nav.navigate("referral") } }
        val campaignsClick: () -> Unit =
            remember(nav) { { nav.navigate("campaigns") } }
        val ticketsClick: () -> Unit =
            remember(nav) { { nav.navigate("tickets") } }
        val complaintsClick: () -> Unit =
            remember(nav) { { nav.navigate("complaints") } }
        val productRequestsClick: () -> Unit =
            remember(nav) { { nav.navigate("product-requests") } }
        // A slug such as "faq" produces the route "content/faq".
        val contentClick: (String) -> Unit =
            remember(nav) { { slug: String -> nav.navigate("content/$slug") } }
        // Arguments are positional, so their order must match AccountScreen's parameters; swapping
        // two () -> Unit callbacks would still compile.
        AccountScreen(
            kycClick,
            walletClick,
            addressesClick,
            ordersClick,
            logoutClick,
            settingsClick,
            referralClick,
            campaignsClick,
            ticketsClick,
            complaintsClick,
            productRequestsClick,
            contentClick,
        )
    }
}
