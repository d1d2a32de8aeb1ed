/*
 * Renders the campaigns screen: back pops the back stack, and clicking a campaign pushes the route
 * campaign/<id>.
 */
package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class CampaignsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        CampaignsScreen(
            onBack = { nav.popBackStack() },
            onCampaignClick = { id -> nav.navigate("campaign/$id") },
        )
    }
}
