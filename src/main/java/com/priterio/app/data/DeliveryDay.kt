/*
 * Serializable record of one delivery day; every field has a default if missing when decoded.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryDay(
    val date: String = "",
    val isValid: Boolean = false,
    val dayName: String = "",
)
