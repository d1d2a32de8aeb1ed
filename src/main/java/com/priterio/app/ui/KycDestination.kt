package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Personal KYC document. When completed it goes to home, and kyc is removed from the stack.
internal class KycDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        // popUpTo kyc inclusive clears kyc and everything above it first, so back from home never
        // reopens this form.
        KycScreen(
            onDone = { nav.navigate("home") { popUpTo("kyc") { inclusive = true } } },
            onBack = { nav.popBackStack() },
        )
    }
}
