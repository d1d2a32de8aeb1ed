package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * `onboarding` — the onboarding, as a full screen.
 *
 * Two exits:
 * - the first → `home`;
 * - the second → `kyc`.
 * `popUpTo("onboarding") { inclusive = true }` removes the screen from the
 * stack in both cases.
 */
internal class OnboardingRoute(private val nav: NavHostController) {

    /**
     * The back-stack entry is ignored because this destination takes no arguments.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        OnboardingScreen(
            onDone = remember(nav) {
                {
                    // onDone goes forward to home; with the inclusive popUpTo, back from home
                    // cannot return to onboarding.
                    nav.navigate("home") {
                        popUpTo("onboarding") { inclusive = true }
                    }
                }
            },
            onKyc = remember(nav) {
                {
                    nav.navigate("kyc") {
                        popUpTo("onboarding") { inclusive = true }
                    }
                }
            },
        )
    }
}
