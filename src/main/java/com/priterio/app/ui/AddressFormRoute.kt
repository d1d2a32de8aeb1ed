/*
 * Connects the address form screen to navigation: it passes an optional id from the route
 * arguments and maps the callbacks to a pop or a return to Home.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Address form; the address id comes from the route arguments (it may be missing). */
class AddressFormRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // A missing arguments bundle or id key gives null, which goes straight to the screen.
        val id = entry.arguments?.getString("id")
        AddressFormScreen(
            addressId = id,
            onBack = { nav.popBackStack() },
            onSaved = {
                nav.navigate(Routes.Home) {
                    // Clears entries above Home but keeps Home itself, so launchSingleTop reuses
                    // that Home entry.
                    popUpTo(Routes.Home) { inclusive = false }
                    launchSingleTop = true
                }
            },
            onConfirmSearch = { nav.popBackStack() },
        )
    }
}
