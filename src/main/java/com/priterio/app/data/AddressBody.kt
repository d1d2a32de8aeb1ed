/*
 * Serializable address payload holding recipient name, mobile and location fields; isDefault is
 * false unless supplied.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AddressBody(
    val firstName: String,
    val lastName: String,
    val mobile: String,
    val province: String,
    val city: String,
    val line: String,
    val postalCode: String,
    val isDefault: Boolean = false
)
