package com.priterio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Global wallet-change counter. Code that changes a balance bumps it,
 * so screens observing it can refresh.
 */
object WalletRevision {
    var value by mutableIntStateOf(0)
        private set

    /**
     * Readers recompose on each increment, and past Int.MAX_VALUE the count wraps negative.
     */
    fun changed() { value++ }
}
