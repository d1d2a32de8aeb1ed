/*
 * Serializable user record; every field has a default, so even an empty JSON object decodes.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UserSummary(
    val id: String = "",
    val name: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
)
