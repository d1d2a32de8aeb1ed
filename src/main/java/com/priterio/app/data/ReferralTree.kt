/*
 * Serializable holder for a list of ReferralLevel entries that defaults to an empty list.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralTree(val levels: List<ReferralLevel> = emptyList())
