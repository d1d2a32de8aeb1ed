/*
 * Maps the entry fee screen's callbacks to plain navigation calls that use the back-stack entry's
 * id, with no repository involved.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class EntryFeeComposable(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        val id = entry.arguments?.getString("id").orEmpty()
        // Back and browse both pop the stack, while open auction pushes a new auction entry
        // instead of returning.
        EntryFeeScreen(
            auctionId = id,
            onBack = { nav.popBackStack() },
            onDeposit = { nav.navigate("deposit") },
            onWalletHistory = { nav.navigate("wallet/convert") },
            onBrowseAuctions = { nav.popBackStack() },
            onOpenAuction = {
                nav.navigate("auction/$id")
            },
        )
    }
}
