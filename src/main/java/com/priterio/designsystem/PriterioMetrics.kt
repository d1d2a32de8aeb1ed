package com.priterio.designsystem

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

/**
 * Non-color design tokens: spacing, sizing, radii, typography scale, weights.
 *
 * Spacing/sizes/radii are [Dp]; font sizes are [TextUnit]; font weights are
 * [FontWeight].
 */
data class PriterioMetrics(
    // Spacing
    val pad: Dp,
    val labelGap: Dp,
    val fieldGap: Dp,
    val gridGap: Dp,
    // Sizes
    val buttonHeight: Dp,
    val inputHeight: Dp,
    val textareaHeight: Dp,
    val topbarMinHeight: Dp,
    val stepperNode: Dp,
    val timelineMark: Dp,
    val icon: Dp,
    // Radii
    val radiusCard: Dp,
    val radiusButton: Dp,
    val radiusInput: Dp,
    // Typography
    val fontSizeTopbarTitle: TextUnit,
    val fontSizeButton: TextUnit,
    val fontSizeLabel: TextUnit,
    val fontSizeInput: TextUnit,
    val fontSizeStepper: TextUnit,
    val fontSizeTimelineTitle: TextUnit,
    val fontSizeTimelineDetail: TextUnit,
    val fontSizeTabLabel: TextUnit,
    // Weights
    val fontWeightTopbarTitle: FontWeight,
    val fontWeightButton: FontWeight,
    val fontWeightLabel: FontWeight,
    val fontWeightInput: FontWeight,
    val fontWeightStepper: FontWeight,
    val fontWeightTimelineTitle: FontWeight,
    val fontWeightTimelineDetail: FontWeight,
    val fontWeightTabLabel: FontWeight,
)
