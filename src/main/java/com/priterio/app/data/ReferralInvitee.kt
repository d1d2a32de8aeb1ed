/*
 * Serializable record of one referral invitee: only id is required, and any other field missing
 * from the input decodes to its declared default.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralInvitee(
    val id: String,
    val name: String = "",
    val mobile: String? = null,
    val joinedAt: Long = 0L,
    val subCount: Int = 0,
    val income: Double = 0.0,
    val subIncome: Double = 0.0
)
