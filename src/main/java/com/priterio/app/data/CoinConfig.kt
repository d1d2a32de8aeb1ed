/*
 * Serializable coin settings; any field missing from decoded input takes its declared default.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoinConfig(
    val enabled: Boolean = false,
    val rate: Double = 1.0,
    val minAmount: Double = 0.0,
)
