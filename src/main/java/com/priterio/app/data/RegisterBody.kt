package com.priterio.app.data

import kotlinx.serialization.Serializable

/// Body of the sign-up request; name and inviteCode are optional.
@Serializable
data class RegisterBody(
    val email: String,
    val password: String,
    val name: String? = null,
    val inviteCode: String? = null,
)
