package com.priterio.app.ui

/** One step shown in the parcel's delivery tracking. */
private data class DeliveryStep(
    val title: String,
    val detail: String,
    val mark: TrackMark,
    val meta: String = "",
    val aside: Boolean = false,
)
