/*
 * Serializable promo quote whose defaults let absent keys decode as empty strings or zero.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoQuote(
    val code: String = "",
    val name: String = "",
    val type: String = "",
    val amount: Double = 0.0,
    val discount: Double = 0.0,
)
