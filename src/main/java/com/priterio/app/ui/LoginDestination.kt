package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.priterio.app.data.Profile

internal class LoginDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Both exits remove login from the back stack, so Back never returns to it. Browsing as a
        // guest always lands on home.
        LoginScreen(
            onDone = { profile: Profile ->
                nav.navigate(afterLogin(profile)) { popUpTo("login") { inclusive = true } }
            },
            onBrowse = {
                nav.navigate("home") { popUpTo("login") { inclusive = true } }
            },
        )
    }
}
