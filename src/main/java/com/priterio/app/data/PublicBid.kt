/*
 * Serializable record of one bid's price, time, ownership, mobile and revealing stage.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class PublicBid(
    val price: Double? = null,
    val time: Long = 0,
    val isMine: Boolean = false,
    val mobile: String? = null,
    val revealingStage: Int? = null
)
