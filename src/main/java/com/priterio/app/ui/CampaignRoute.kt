package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `campaign/{id}` — la page dédiée d'une campagne branchée comme écran
 * racine.
 *
 * Deux sorties :
 *  - retour → dépile l'écran ;
 *  - « Contribuer » → [CampaignScreen.onContribute] → l'écran KYC
 *    (`kyc`).
 *
 * Un argument `id` absent est transmis comme `""`.
 */
internal class CampaignRoute(private val nav: NavHostController) {

    /**
     * Declared on AnimatedContentScope, so it can only be invoked from within that scope, as a
     * navigation destination's content block provides.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val campaignId = entry.arguments?.getString("id") ?: ""
        // remember(nav) keeps the same callback instances across recompositions and rebuilds them
        // only if the controller changes.
        CampaignScreen(
            campaignId = campaignId,
            onBack = remember(nav) { { nav.popBackStack() } },
            onContribute = remember(nav) { { nav.navigate("kyc") } },
        )
    }
}
