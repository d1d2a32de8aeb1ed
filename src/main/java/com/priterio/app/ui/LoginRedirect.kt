package com.priterio.app.ui

import androidx.navigation.NavHostController
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.receiveAsFlow

/** One-shot "go to login" signal. Conflated channel, so requests sent before
 *  anyone collects collapse into a single pending one. */
object LoginRedirect {
    private val channel = Channel<Unit>(Channel.CONFLATED)
    val requests: Flow<Unit> = channel.receiveAsFlow()
    /**
     * Never suspends: the conflated channel takes it and replaces any pending request.
     */
    fun request() { channel.trySend(Unit) }
}

/** To login, unless we are already there. */
internal class LoginRedirectNavigation(private val nav: NavHostController) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Skipping when already on login avoids stacking a second login entry.
        if (nav.currentDestination?.route != "login") nav.navigate("login")
    }
}
