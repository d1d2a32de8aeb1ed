/*
 * Serializable pair of flags; a field missing from decoded input falls back to false.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BotStatus(
    val telegram: Boolean = false,
    val bale: Boolean = false,
)
