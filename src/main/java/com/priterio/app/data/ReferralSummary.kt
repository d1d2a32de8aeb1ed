/*
 * Referral summary model for kotlinx serialization; every property has a default, so fields
 * missing from decoded input become empty strings, zeros, empty lists, null or enabled.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralSummary(
    val inviteCode: String = "",
    val inviteLink: String = "",
    val enabled: Boolean = true,
    val levelPercents: List<Double> = emptyList(),
    val invitedBy: ReferralInviter? = null,
    val directCount: Int = 0,
    val totalCount: Int = 0,
    val income: ReferralIncome = ReferralIncome(),
    val invitees: List<ReferralInvitee> = emptyList(),
)
