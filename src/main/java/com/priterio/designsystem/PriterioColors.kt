package com.priterio.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Priterio-specific colour extensions.
 */
data class PriterioColors(
    // Status & neutrals
    val success: Color,
    val warning: Color,
    val muted: Color,
    val faint: Color,
    val line: Color,
    val lineSoft: Color,
    val soft: Color,

    // Button states
    val disabledBg: Color,
    val disabledInk: Color,
    val ghostBorder: Color,
    val ghostBrandBorder: Color,

    // Form
    val placeholder: Color,

    // Nav / tabs
    val tabInactive: Color,

    // Timeline / stepper
    val stepperTrack: Color,
    val stepperIdle: Color,
    val timelineUpcomingBorder: Color,
    val timelineDoneLine: Color,
)
