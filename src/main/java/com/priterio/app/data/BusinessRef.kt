/*
 * Serializable business summary; every field has a default, and only logo may be null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BusinessRef(
    val id:    String  = "",
    val name:  String  = "",
    val brandName: String = "",
    val logo:  String? = null,
)
