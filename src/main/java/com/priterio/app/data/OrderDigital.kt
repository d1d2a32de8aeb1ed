package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Metadata of an order containing digital goods.
 */
@Serializable
data class OrderDigital(
    val category: String? = null,
    val deliveryMode: String? = null,
    val status: String = "pending",
    val resolution: String? = null,
    val deliveredAt: Long? = null,
    val canReveal: Boolean = false,
    val canDispute: Boolean = false,
    val disputeDeadline: Long? = null,
)
