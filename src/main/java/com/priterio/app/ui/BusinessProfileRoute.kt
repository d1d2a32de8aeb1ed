package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `business/{id}` — la fiche entreprise branchée comme écran racine.
 *
 * Sorties :
 *  - retour → dépile l'écran ;
 *  - une enchère → la même cible que le reste de l'app, `auction/{id}`.
 */
internal class BusinessProfileRoute(private val nav: NavHostController) {

    // Un argument `id` absent est transmis comme `""`.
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
