package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `business/{id}` — the business profile screen.
 *
 * Exits:
 *  - back → pops the screen;
 *  - an auction → the same target as in the rest of the app, `auction/{id}`.
 */
internal class BusinessProfileRoute(private val nav: NavHostController) {

    // A missing `id` argument is passed as `""`.
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val businessId = entry.arguments?.getString("id") ?: ""
        // Callbacks are remembered per controller so recompositions reuse the same instances. The
        // auction route is built from auction.id alone; nothing else from the auction is passed
        // on.
        BusinessProfileScreen(
            id = businessId,
            onBack = remember(nav) { { nav.popBackStack() } },
            onOpen = remember(nav) { { auction -> nav.navigate("auction/${auction.id}") } },
        )
    }
}
