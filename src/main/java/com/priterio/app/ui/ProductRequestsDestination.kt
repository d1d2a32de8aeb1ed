/*
 * Shows the product requests screen, whose only callback pops the back stack to return to the
 * previous screen.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Product requests.
internal class ProductRequestsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        ProductRequestsScreen(onBack = { nav.popBackStack() })
    }
}
