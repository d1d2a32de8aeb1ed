/*
 * Serializable line pairing an id with an Auction; both fields are required when decoding.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CartLine(
    val id: String,
    val auction: Auction,
)
