/*
 * Serializable body that carries the refresh token sent to refreshApi.refresh.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RefreshBody(val refreshToken: String)
