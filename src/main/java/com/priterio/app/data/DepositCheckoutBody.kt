/*
 * Serializable deposit checkout payload with a required amount and an optional gateway defaulting
 * to null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DepositCheckoutBody(
    val amount: Double,
    val gateway: String? = null
)
