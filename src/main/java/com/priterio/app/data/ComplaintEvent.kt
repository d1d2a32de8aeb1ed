/*
 * Serializable record of one complaint status transition.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Keys missing on decode take these defaults, giving a non-admin "opened" event into "open" at
 * time zero.
 */
@Serializable
data class ComplaintEvent(
    val id: String,
    val createdAt: Long = 0,
    val kind: String = "opened",
    val fromStatus: String? = null,
    val toStatus: String = "open",
    val fromAdmin: Boolean = false,
    val publicMessage: String? = null,
)
