package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * The profile fields one PATCH changes; a null field is left out of the body (explicitNulls is
 * off), so the server keeps its value.
 */
@Serializable
data class ProfilePatchBody(
    val nationalId: String? = null,
    val birthDate: String? = null,
)
