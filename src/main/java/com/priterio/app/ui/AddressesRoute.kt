/*
 * Shows AddressesScreen as a plain list with back, home, add and edit navigation. It passes no
 * onSelect, so opening it this way returns no chosen address to the screen below.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal class AddressesRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Add always pushes the fixed "address/new" route, while edit builds "address-edit/<id>"
        // from the tapped address id.
        AddressesScreen(
            onBack = { nav.popBackStack() },
            onHome = { nav.openHome() },
            onAdd = { nav.navigate("address/new") },
            onEdit = { addressId -> nav.navigate("address-edit/$addressId") }
        )
    }
}
