package com.priterio.app.ui

import com.priterio.designsystem.component.MzTimelineState

/** One step shown in the parcel's delivery tracking. */
internal data class DeliveryStep(
    val title: String,
    val detail: String,
    val mark: MzTimelineState,
    val meta: String = "",
    val aside: Boolean = false,
)
