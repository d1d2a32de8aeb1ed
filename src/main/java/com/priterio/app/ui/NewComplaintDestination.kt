package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// New complaint form.
internal class NewComplaintDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // Absent type or target arguments become empty strings, not null. popUpTo uses the route
        // pattern, so it matches whichever type and target opened this form.
        NewComplaintScreen(
            initialType = entry.arguments?.getString("type") ?: "",
            initialTarget = entry.arguments?.getString("target") ?: "",
            onBack = { nav.popBackStack() },
            // Go to the created complaint and remove the form screen from the stack.
            onCreated = { id ->
                nav.navigate("complaint/$id") { popUpTo("complaint-new/{type}/{target}") { inclusive = true } }
            },
        )
    }
}
