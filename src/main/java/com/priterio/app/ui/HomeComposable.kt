/*
 * Wires the home screen's three actions to navigation: auctions open by the tapped item's id,
 * deals open as a single-top entry above home, and notices go through openAuthed with the
 * repository.
 */
package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.priterio.app.data.PriterioRepository

internal class HomeComposable(
    private val nav: NavHostController,
    private val repo: PriterioRepository,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        HomeScreen(
            onOpenAuction = { auction ->
                nav.navigate("auction/${auction.id}")
            },
            onOpenDeals = {
                nav.navigate("deals") {
                    // Clears the entries above home but keeps home itself, so repeated deal opens
                    // don't grow the stack.
                    popUpTo("home")
                    launchSingleTop = true
                }
            },
            onOpenNotices = { openAuthed(nav, repo, "notices") },
        )
    }
}
