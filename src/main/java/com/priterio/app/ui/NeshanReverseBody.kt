package com.priterio.app.ui

import kotlinx.serialization.Serializable

/**
 * The parts of a Neshan reverse-geocoding response that are read.
 */
@Serializable
data class NeshanReverseBody(
    val formatted_address: String? = null,
    val route_name: String? = null,
    val neighbourhood: String? = null,
    val city: String? = null,
    val state: String? = null,
)
