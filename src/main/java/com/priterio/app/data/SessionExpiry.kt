package com.priterio.app.data

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Signals that the session has been invalidated.
 *
 * CONFLATED channel: several signals sent at the same time do not pile up; only one is received.
 */
object SessionExpiry {
    private val channel = Channel<Unit>(Channel.CONFLATED)
    val requests: Flow<Unit> = channel.receiveAsFlow()

    fun signal() {
        // Never suspends: on a conflated channel an unread signal is simply replaced by this one.
        channel.trySend(Unit)
    }
}
