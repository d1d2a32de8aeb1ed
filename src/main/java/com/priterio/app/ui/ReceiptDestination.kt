/*
 * Renders the receipt for the id argument: back pops the back stack, and an auction click pushes
 * auction/<auctionId>.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ReceiptDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // If the argument is missing, the id is an empty string.
        val id = entry.arguments?.getString("id").orEmpty()
        ReceiptScreen(
            id = id,
            onBack = { nav.popBackStack() },
            onAuctionClick = { auctionId -> nav.navigate("auction/$auctionId") },
        )
    }
}
