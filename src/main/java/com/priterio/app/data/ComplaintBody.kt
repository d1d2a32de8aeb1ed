/*
 * Serializable complaint payload naming its target by type and id.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ComplaintBody(
    val targetType: String,
    val targetId: String,
    val title: String,
    val description: String,
)
