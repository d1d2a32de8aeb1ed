/*
 * Renders the bank accounts screen for a navigation entry, and its back action pops the
 * controller's back stack.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class BankAccountsDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        BankAccountsScreen(onBack = { nav.popBackStack() })
    }
}
