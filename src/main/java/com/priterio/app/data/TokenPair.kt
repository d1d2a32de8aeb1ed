/*
 * Serializable access and refresh token pair; decoding fails if either field is missing.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(val accessToken: String, val refreshToken: String)
