/*
 * Serializable redeemed promo code and amount; absent keys decode as empty and zero.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoRedeemed(
    val code: String = "",
    val amount: Double = 0.0,
)
