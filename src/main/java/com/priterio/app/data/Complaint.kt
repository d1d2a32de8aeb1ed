/*
 * Holds one complaint with its status, target fields, timestamps and events as a serializable data
 * record.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required; any missing field takes its default, such as status "open".
 */
@Serializable
data class Complaint(
    val id: String,
    val title: String = "",
    val description: String = "",
    val status: String = "open",
    val targetType: String = "order",
    val targetId: String = "",
    val targetLabel: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
    val events: List<ComplaintEvent> = emptyList()
)
