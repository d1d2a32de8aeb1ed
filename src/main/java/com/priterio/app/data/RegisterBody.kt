package com.priterio.app.data

import kotlinx.serialization.Serializable

/// Corpo do pedido de cadastro; name e inviteCode são opcionais.
@Serializable
data class RegisterBody(
    val email: String,
    val password: String,
    val name: String? = null,
    val inviteCode: String? = null,
)
