/*
 * Renders a content screen for the key passed in the entry's arguments, and back pops the back
 * stack.
 */
package com.priterio.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class ContentDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // If the argument bundle or the key is missing, the key is an empty string.
        val key = entry.arguments?.getString("key").orEmpty()
        ContentScreen(contentKey = key, onBack = { nav.popBackStack() })
    }
}
