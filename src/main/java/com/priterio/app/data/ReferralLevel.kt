/*
 * Holds one referral level's percent, count and income as a serializable value.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Only level is required when decoding; missing percent, count and income default to zero.
 */
@Serializable
data class ReferralLevel(
    val level: Int,
    val percent: Double = 0.0,
    val count: Int = 0,
    val income: Double = 0.0
)
