/*
 * Holds a provider name and an optional key; fields missing from the input fall back to "osm" and
 * null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MapConfig(
    val provider: String = "osm",
    val apiKey: String? = null,
)
