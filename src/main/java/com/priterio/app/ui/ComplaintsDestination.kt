package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Complaint list.
internal class ComplaintsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Back pops one entry, and opening a complaint pushes its detail above the list, so back
        // returns here.
        ComplaintsScreen(
            onBack = { nav.popBackStack() },
            onOpen = { id -> nav.navigate("complaint/$id") },
            // New complaint form, with the placeholder "-" for type and target.
            onNew = { nav.navigate("complaint-new/-/-") },
        )
    }
}
