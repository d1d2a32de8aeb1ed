/*
 * Shows the complaint detail screen for a back-stack entry and pops the stack on back.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Complaint detail.
internal class ComplaintDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // A missing id argument is passed on as an empty string.
        ComplaintScreen(
            complaintId = entry.arguments?.getString("id") ?: "",
            onBack = { nav.popBackStack() },
        )
    }
}
