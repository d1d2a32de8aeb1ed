package com.priterio.designsystem.component

/** One timeline row with a title, optional detail and state. */
data class MzTimelineItem(
    val title: String,
    val detail: String? = null,
    val state: MzTimelineState,
)
