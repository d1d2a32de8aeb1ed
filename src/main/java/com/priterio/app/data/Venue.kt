/*
 * Holds a serializable venue address with optional coordinates and viewing window; defaults let
 * absent fields decode.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Venue(
    val address: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val viewingStart: Long? = null,
    val viewingEnd: Long? = null,
)
