package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

// Destination — kişi KYC belgesi. Tamamlanınca home'a gider, kyc yığından çıkarılır.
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
