package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Settings screen destination with back and logout actions. */
internal class SettingsDestination(private val nav: NavHostController) {

    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // popBackStack returns false when nothing is left to pop; the result is dropped, so the
        // click then does nothing.
        val backClick: () -> Unit =
            remember(nav) { { nav.popBackStack() } }
        val logoutClick: () -> Unit =
            remember(nav) {
                {
                    // Clear the whole back stack so the user cannot navigate back after logout
                    nav.navigate("login") {
                        popUpTo(nav.graph.id) {
                            // inclusive pops the graph entry too, leaving login alone on the
                            // stack.
                            inclusive = true
                        }
                    }
                }
            }
        SettingsScreen(
            backClick,
            logoutClick,
        )
    }
}
