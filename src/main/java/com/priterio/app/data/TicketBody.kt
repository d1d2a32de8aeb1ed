/*
 * Serializable ticket payload: only subject, body and category are required, and the attachment,
 * order and auction references default to null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketBody(
    val subject: String,
    val body: String,
    val category: String,
    val attachmentUrl: String? = null,
    val orderId: String? = null,
    val auctionId: String? = null
)
