package com.priterio.designsystem.component

/** One tab of [MzBottomBar]: its id, label and [priterioIcon] name ("home" becomes the disc). */
data class MzBottomBarItem(
    val id: String,
    val label: String,
    val icon: String,
)
