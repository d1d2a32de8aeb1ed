/*
 * Serializable payment status; missing fields default to pending, zero amount and empty gateway.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentStatusResult(
    val id: String,
    val status: String = "pending",
    val amount: Double = 0.0,
    val gateway: String = "",
)
