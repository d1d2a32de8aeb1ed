/*
 * Serializable notice record; every field except id has a default, so decoded input may leave
 * those fields out.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserNotice(
    val id: String,
    val kind: String = "",
    val title: String = "",
    val body: String = "",
    val auctionId: String? = null,
    val createdAt: Long = 0L,
    val read: Boolean = false,
)
