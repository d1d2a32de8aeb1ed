/*
 * Serializable checkout request; order ID and promo code both default to null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutBody(
    val orderId: String? = null,
    val promoCode: String? = null,
)
