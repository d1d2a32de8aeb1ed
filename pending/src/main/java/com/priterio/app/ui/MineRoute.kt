package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Suppress("FunctionName")
internal class MineRoute(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Each opened auction is pushed above this screen as its own entry, keyed by its id.
        MineScreen(
            false,
            onOpenAuction = { auction -> nav.navigate("auction/${auction.id}") }
        )
    }
}
