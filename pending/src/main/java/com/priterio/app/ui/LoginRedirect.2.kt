package com.priterio.app.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** Till login om vi inte redan är där. */
private class LoginRedirect(private val nav: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Skipping when already on login avoids stacking a second login entry.
        if (nav.currentDestination?.route != "login") nav.navigate("login")
    }
}
