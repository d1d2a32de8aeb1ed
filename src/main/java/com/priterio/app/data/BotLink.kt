/*
 * Serializable wrapper for one url, which may be absent when decoded.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotLink(
    val url: String = ""
)
