/*
 * Draws a themed card as a Surface with the card corner radius, a faint shadow from the shadow
 * modifier instead of the Surface's own elevation, a one-dp border in the theme's line color, and
 * inner padding around the caller's content, with colors and metrics read from composition locals.
 */
package com.priterio.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics

/** Card with the theme's card radius, soft shadow, hairline border and 14/12/14/14 padding. */
@Composable
fun MzCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val colors = LocalPriterioColors.current
    val m = LocalPriterioMetrics.current
    // The shadow, the Surface clip and the border all share this one shape, so they follow the
    // same corner radius.
    val shape = RoundedCornerShape(m.radiusCard)
    Surface(
        modifier = modifier.shadow(
            elevation = 10.dp,
            shape = shape,
            spotColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)
        ),
        shape = shape,
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, colors.line)
    ) {
        // The top inset is 12dp, two less than the other three sides.
        Box(modifier = Modifier.padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 14.dp)) {
            content()
        }
    }
}
