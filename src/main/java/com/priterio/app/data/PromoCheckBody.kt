/*
 * Request body for checking a promo code against a type, with optional auction and price.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoCheckBody(
    val code: String,
    val type: String,
    val auctionId: String? = null,
    val price: Double? = null,
)
