/*
 * Serializable body with an optional promo code and ticket code, both null by default.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AttendBody(
    val promoCode: String? = null,
    val ticketCode: String? = null,
)
