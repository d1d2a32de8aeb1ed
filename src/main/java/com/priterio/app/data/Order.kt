/*
 * Holds one order as an immutable value that kotlinx.serialization can decode even when any field
 * besides id is absent.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding fails without it; deliveryFrom and deliveryTo stay null
 * unless given.
 */
@Serializable
data class Order(
    val id: String,
    val status: String = "pending",
    val fulfillment: String = "preparing",
    val trackingCode: String = "",
    val fulfillmentNote: String = "",
    val deliveryCode: String = "",
    val deliveryFrom: Long? = null,
    val deliveryTo: Long? = null,
    val amount: Double = 0.0,
    val createdAt: Long = 0,
    val items: List<OrderLine> = emptyList(),
)
