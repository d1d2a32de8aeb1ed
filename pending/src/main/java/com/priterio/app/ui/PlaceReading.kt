package com.priterio.app.ui

/** A place read out of a geocoder answer, null where the answer left a gap. */
data class PlaceReading(
    val province: String? = null,
    val city: String? = null,
    val line: String? = null,
    val postalCode: String? = null,
)
