package com.priterio.app.data

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Signale l'invalidation de session.
 *
 * Canal CONFLATED : plusieurs signaux envoyes en meme temps ne s'empilent pas, un seul est recu.
 */
object SessionExpiry {
    private val channel = Channel<Unit>(Channel.CONFLATED)
    val requests: Flow<Unit> = channel.receiveAsFlow()

    fun signal() {
        // Never suspends: on a conflated channel an unread signal is simply replaced by this one.
        channel.trySend(Unit)
    }
}
