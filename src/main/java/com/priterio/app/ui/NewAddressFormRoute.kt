/*
 * Shows the address form in create mode with a null id, with back and search confirm popping the
 * stack and save returning to Home.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** The form for a new address, with no id. */
class NewAddressFormRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        AddressFormScreen(
            addressId = null,
            onBack = { nav.popBackStack() },
            onSaved = {
                nav.navigate(Routes.Home) {
                    // Keeping Home (not inclusive) with single-top stops a save from stacking a
                    // second Home entry.
                    popUpTo(Routes.Home) { inclusive = false }
                    launchSingleTop = true
                }
            },
            onConfirmSearch = { nav.popBackStack() },
        )
    }
}
