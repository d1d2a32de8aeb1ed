/*
 * Serializable bid outcome; every field except id has a default, so decoding tolerates their
 * absence.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BidResult(
    val id: String,
    val endTime: Long = 0,
    val serverTime: Long = 0,
    val finishPrice: Double = 0.0,
    val isFinished: Boolean = false,
    val isClosed: Boolean = false
)
