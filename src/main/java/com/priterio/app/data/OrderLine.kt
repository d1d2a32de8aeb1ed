/*
 * One order line held as a kotlinx.serialization record.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from input decode to those defaults.
 */
@Serializable
data class OrderLine(
    val itemId: String = "",
    val title: String = "",
    val isDelivered: Boolean = false,
    val images: List<ImageRef> = emptyList(),
    val productKind: String = "physical",
    val digital: OrderDigital? = null,
)
