/*
 * Serializable result of authentication: access and refresh tokens plus the user.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * When the payload omits isNew, decoding sets it to false.
 */
@Serializable
data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: PublicUser,
    val isNew: Boolean = false,
)
