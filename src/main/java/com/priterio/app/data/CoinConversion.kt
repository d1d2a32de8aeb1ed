/*
 * Serializable pairing of an amount with a coin count, both defaulting to zero.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoinConversion(
    val amount: Double = 0.0,
    val coins: Double = 0.0,
)
