/*
 * Shows AddressesScreen as a picker: choosing an address stores its id under "selectedAddressId"
 * in the previous back stack entry's saved state and then pops back, so the screen below can read
 * the choice. The id is written before popping, because after the pop previousBackStackEntry would
 * point at a different entry.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal class AddressPickRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Only this route passes onSelect. If there is no previous entry, the ?. chain skips the
        // write and the pop still runs.
        AddressesScreen(
            onBack = { nav.popBackStack() },
            onHome = { nav.openHome() },
            onAdd = { nav.navigate("address/new") },
            onEdit = { addressId -> nav.navigate("address-edit/$addressId") },
            onSelect = { address ->
                nav.previousBackStackEntry?.savedStateHandle?.set("selectedAddressId", address.id)
                nav.popBackStack()
            },
        )
    }
}
