package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * A saved delivery address: the id plus the fields of [AddressBody].
 */
@Serializable
data class Address(
    val id: String,
    val firstName: String = "",
    val lastName: String = "",
    val mobile: String = "",
    val province: String = "",
    val city: String = "",
    val line: String = "",
    val postalCode: String = "",
    val isDefault: Boolean = false,
)
