package com.priterio.designsystem.component

/** A point of the bar's notch outline, in pixels. */
internal data class NotchPoint(val x: Float, val y: Float)
