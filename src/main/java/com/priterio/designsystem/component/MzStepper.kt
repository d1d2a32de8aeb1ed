/*
 * Draws a horizontal stepper: a thin track across the top, a primary-coloured fill over the
 * fraction of the width reached so far, and a row of numbered circular nodes with labels layered
 * above both. Colours come from the Priterio colour local and the Material scheme, and sizes from
 * the Priterio metrics local. Only the step at index current is highlighted, so earlier and later
 * steps look alike.
 */
package com.priterio.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics

/** Horizontal step indicator with numbered nodes and step labels. */
@Composable
fun MzStepper(
    steps: List<String>,
    current: Int,
    modifier: Modifier = Modifier,
) {
    // An empty list always fails here, because it has no valid index.
    require(current in steps.indices) { "current $current is outside 0 until ${steps.size}" }
    val c = LocalPriterioColors.current
    val m = LocalPriterioMetrics.current
    val s = MaterialTheme.colorScheme
    // Fraction of the width to fill, for example 4 steps with current 2 gives 2 / 3; a single step
    // gives 0 rather than dividing by zero.
    val progress = if (steps.size < 2) 0f else current.toFloat() / (steps.size - 1)
    Box(modifier = modifier.fillMaxWidth()) {
        // The full-width track is declared first, so it sits underneath the fill.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(2.dp)
                .background(c.stepperTrack),
        )
        // The fill starts at the left edge and covers the progress fraction of the width.
        Box(
            Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth(progress)
                .height(2.dp)
                .background(s.primary),
        )
        // SpaceBetween puts the first step at the start edge and the last at the end edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            steps.forEachIndexed { index, label ->
                val selected = index == current
                Column(
                    modifier = Modifier.semantics {
                        // A tag per index lets tests find each step.
                        testTag = "mz-step-$index"
                        this.selected = selected
                    },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .size(m.stepperNode)
                            .clip(CircleShape)
                            .background(if (selected) s.primary else s.background),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Node numbers are 1-based.
                        Text(
                            "${index + 1}",
                            color = if (selected) s.onPrimary else c.stepperIdle,
                            fontSize = m.fontSizeStepper,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.SansSerif,
                        )
                    }
                    Text(
                        label,
                        color = if (selected) s.primary else c.muted,
                        fontSize = m.fontSizeStepper,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
