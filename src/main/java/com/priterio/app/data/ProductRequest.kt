/*
 * Holds one product request as a serializable value object.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id is required; absent fields take their defaults, so status starts as
 * pending.
 */
@Serializable
data class ProductRequest(
    val id: String,
    val title: String = "",
    val description: String = "",
    val link: String = "",
    val imageUrl: String? = null,
    val budget: Double? = null,
    val status: String = "pending",
    val adminNote: String = "",
    val createdAt: Long = 0
)
