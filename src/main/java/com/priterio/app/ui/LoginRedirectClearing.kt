/*
 * Each Unit collected sends the app to the login route and clears the whole back stack.
 */
package com.priterio.app.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

/** To login, with the back stack cleared. */
internal class LoginRedirectClearing(private val nav: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Skipped when login is already showing, so repeated signals don't stack login entries.
        if (nav.currentDestination?.route != "login") {
            nav.navigate("login") {
                // Popping up to the graph itself, inclusive, removes every entry beneath login.
                popUpTo(nav.graph.id) { inclusive = true }
            }
        }
    }
}
