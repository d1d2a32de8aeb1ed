/*
 * Serializable user record; when decoding, name may be missing and role then defaults to "user".
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PublicUser(
    val id: String,
    val email: String,
    val name: String? = null,
    val role: String = "user"
)
