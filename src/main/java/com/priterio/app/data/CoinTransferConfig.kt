/*
 * Serializable coin transfer settings; defaults are disabled, zero fee and minimum amount one.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoinTransferConfig(
    val enabled: Boolean = false,
    val feePercent: Double = 0.0,
    val minAmount: Double = 1.0,
)
