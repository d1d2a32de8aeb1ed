/*
 * Serializable pair of delivery day and time-string lists, each empty when absent from input.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryWindows(
    val days: List<DeliveryDay> = emptyList(),
    val times: List<String> = emptyList()
)
