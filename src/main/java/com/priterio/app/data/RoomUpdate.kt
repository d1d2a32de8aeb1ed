/*
 * Room state snapshot where bid defaults to false and attendeesCount to null when omitted.
 */
package com.priterio.app.data

data class RoomUpdate(
    val endTime: Long,
    val finishPrice: Double,
    val closed: Boolean,
    val bid: Boolean = false,
    val attendeesCount: Int? = null,
)
