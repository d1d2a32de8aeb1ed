/*
 * Serializable inviter identity; either field missing from the input decodes to its default.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReferralInviter(
    val id: String = "",
    val name: String = ""
)
