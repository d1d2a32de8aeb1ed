/*
 * Serializable recipient record; fields absent from decoded input fall back to their declared
 * defaults.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoinRecipient(
    val address: String = "",
    val name: String = "",
    val self: Boolean = false,
)
