/*
 * Serializable product data where only title is required; the other fields default to null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProductRequestBody(
    val title: String,
    val description: String? = null,
    val link: String? = null,
    val image: String? = null,
    val budget: Double? = null,
)
