/*
 * Lists the user's orders: back pops the stack, and picking one navigates to "order/" plus the id
 * the screen passes.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** The user's orders. */
class OrdersRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        OrdersScreen(
            onBack = { nav.popBackStack() },
            onOpenOrder = { nav.navigate("order/$it") },
        )
    }
}
