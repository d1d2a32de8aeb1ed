/*
 * Serializable referral income amounts, each defaulting to zero when missing during decoding.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralIncome(
    val direct: Double = 0.0,
    val sub: Double = 0.0,
    val total: Double = 0.0
)
