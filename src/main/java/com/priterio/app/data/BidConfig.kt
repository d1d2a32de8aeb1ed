/*
 * Carries bid pricing, timing and coin settings as one immutable value that kotlinx serialization
 * can encode and decode.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, absent fields take their defaults: every amount is zero, chargeBid is true and
 * type is "simple".
 */
@Serializable
data class BidConfig(
    val attendPrice: Double = 0.0,
    val bidPrice: Double = 0.0,
    val bidTime: Double = 0.0,
    val chargeBid: Boolean = true,
    val type: String = "simple",
    val attendCoin: Double = 0.0,
    val bidCoin: Double = 0.0,
    val checkoutCoin: Double = 0.0,
    val displayStep: Double = 0.0,
)
