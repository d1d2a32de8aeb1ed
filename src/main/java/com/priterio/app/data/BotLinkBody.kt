/*
 * Serializable body with one required platform string; decoding fails if it is missing.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotLinkBody(
    val platform: String
)
