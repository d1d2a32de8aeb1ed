package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.priterio.app.data.Auction

/**
 * The "Mine" tab: shows [MineScreen]. Tapping an
 * auction opens the auction's page; a "d_" id is a listing (deal) and opens the deal's page.
 */
class MineRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // The leading true is passed positionally; tapping an auction pushes "auction/<id>" above
        // this tab, and a deal (id starting "d_") pushes "deal/<id>".
        MineScreen(
            true,
            onOpenAuction = { auction: Auction ->
                if (auction.id.startsWith("d_")) nav.navigate("deal/${auction.id}") else nav.navigate("auction/${auction.id}")
            },
        )
    }
}
