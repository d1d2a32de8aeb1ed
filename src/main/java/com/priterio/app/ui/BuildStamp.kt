/*
 * Shows a fixed build marker as tiny text, placed by the caller's modifier.
 */
package com.priterio.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.priterio.designsystem.LocalPriterioColors

/**
 * Discreet build marker. Intentionally faint.
 */
@Composable
fun BuildStamp(modifier: Modifier = Modifier) {
    // The colour is read from LocalPriterioColors, so the stamp follows the current theme's faint
    // shade.
    Text(
        text = "1791804342",
        color = LocalPriterioColors.current.faint,
        fontSize = 9.sp,
        modifier = modifier,
    )
}
