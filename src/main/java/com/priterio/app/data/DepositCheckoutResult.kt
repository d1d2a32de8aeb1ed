/*
 * Serializable deposit checkout outcome; only paymentId must be present when decoding, the other
 * fields fall back to their defaults.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DepositCheckoutResult(
    val paymentId: String,
    val gateway: String = "",
    val gatewayUrl: String? = null,
    val status: String = "pending",
    val cardTransfer: CardTransferInfo? = null,
)
