package com.priterio.app.data

import kotlinx.serialization.Serializable

/** یک تیکت پشتیبانی با لیست پیام‌هایش. */
@Serializable
data class SupportTicket(
    val id: String,
    val subject: String = "",
    val category: String = "general",
    val status: String = "open",
    val orderId: String? = null,
    val auctionId: String? = null,
    val createdAt: Long = 0,
    val lastMessageAt: Long = 0,
    val messages: List<TicketMessage> = emptyList(),
)
