/*
 * Serializable ticket message where every field except id has a default, so decoded input needs
 * only id.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketMessage(
    val id: String,
    val body: String = "",
    val fromAdmin: Boolean = false,
    val attachmentUrl: String? = null,
    val createdAt: Long = 0L
)
