/*
 * Binds the auction screen's callbacks to navigation routes built from the back-stack entry's id
 * argument. Most actions go through openAuthed with the repository. Back, home, mine and seller
 * taps call the NavHostController directly.
 */
package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.priterio.app.data.PriterioRepository

internal class AuctionComposable(
    private val nav: NavHostController,
    private val repo: PriterioRepository,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or id key yields an empty string, so routes such as
        // "entry/$id" become "entry/" rather than failing here.
        val id = entry.arguments?.getString("id").orEmpty()
        // Home and mine both pop up to the home entry and keep it, since inclusive is false, and
        // launchSingleTop stops a duplicate copy from stacking when that destination is already on
        // top.
        AuctionScreen(
            auctionId = id,
            onBack = { nav.popBackStack() },
            onEnterToWin = { openAuthed(nav, repo, "entry/$id") },
            onViewBids = { openAuthed(nav, repo, "bids/$id") },
            onOpenCart = { openAuthed(nav, repo, "cart") },
            onBuyItNow = { openAuthed(nav, repo, "checkout/$id") },
            onOpenDeal = { openAuthed(nav, repo, "deal/$id") },
            onDeposit = { openAuthed(nav, repo, "deposit") },
            onWalletHistory = { openAuthed(nav, repo, "wallet/convert") },
            onOpenHome = { nav.navigate("home") { popUpTo("home") { inclusive = false }; launchSingleTop = true } },
            onOpenMine = { nav.navigate("mine") { popUpTo("home"); launchSingleTop = true } },
            onViewWinningBid = { openAuthed(nav, repo, "transactions") },
            onSellerTap = { businessId ->
                nav.navigate("business/$businessId")
            },
        )
    }
}
