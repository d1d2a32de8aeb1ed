/*
 * Shows the deals screen and, when an auction is chosen, navigates to that auction's route built
 * from its id.
 */
package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.priterio.app.data.Auction

// Deals; goes to the selected auction.
internal class DealsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // For an auction whose id is 7, the route is auction/7.
        DealsScreen(onAuction = { a: Auction -> nav.navigate("auction/${a.id}") })
    }
}
