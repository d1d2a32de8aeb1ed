package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `campaign/{id}` — a campaign's own page.
 *
 * Two exits:
 *  - back → pops the screen;
 *  - "Contribute" → [CampaignScreen.onContribute] → the KYC screen
 *    (`kyc`).
 *
 * A missing `id` argument is passed as `""`.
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
