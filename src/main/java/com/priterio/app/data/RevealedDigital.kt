/*
 * Serializable revealed item; absent fields decode as empty strings, and category as null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RevealedDigital(
    val auctionId: String = "",
    val title: String = "",
    val category: String? = null,
    val payload: String = "",
)
