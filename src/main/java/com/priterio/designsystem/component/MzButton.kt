/*
 * Draws a themed, clickable button whose background, content color and border are chosen from the
 * variant and the enabled flag, then applied to a Material 3 Surface. Colors come from the
 * Material color scheme plus the kit's own tokens in LocalPriterioColors, while height, corner
 * radius and font size come from LocalPriterioMetrics. A disabled state takes precedence over
 * every variant. An optional icon sits before the label in a centered row.
 */
package com.priterio.designsystem.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics

/**
 * The kit's official button: `variant`, `enabled`, `onClick`.
 */
@Composable
fun MzButton(
    text: String,
    modifier: Modifier = Modifier,
    variant: MzButtonVariant = MzButtonVariant.Primary,
    enabled: Boolean = true,
    fullWidth: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = LocalPriterioColors.current
    val m = LocalPriterioMetrics.current
    val scheme = MaterialTheme.colorScheme

    // Disabled is checked first, so it overrides any variant; Ghost and GhostBrand share the
    // surface background.
    val bg = when {
        !enabled -> c.disabledBg
        variant == MzButtonVariant.Primary -> scheme.primary
        else -> scheme.surface
    }
    // Ink is passed as the Surface content color, so the icon inherits it; Text also receives it
    // directly.
    val ink = when {
        !enabled -> c.disabledInk
        variant == MzButtonVariant.Primary -> scheme.onPrimary
        variant == MzButtonVariant.GhostBrand -> scheme.primary
        else -> scheme.onSurface
    }
    // Primary buttons and every disabled button get no border; for example, a disabled Ghost shows
    // no outline.
    val borderStroke = when {
        !enabled || variant == MzButtonVariant.Primary -> null
        variant == MzButtonVariant.Ghost -> BorderStroke(1.5.dp, c.ghostBorder)
        else -> BorderStroke(1.5.dp, c.ghostBrandBorder)
    }

    val widthMod = if (fullWidth) Modifier.fillMaxWidth() else Modifier
    val shape = RoundedCornerShape(m.radiusButton)

    Surface(
        onClick = onClick,
        modifier = modifier
            .then(widthMod)
            .height(m.buttonHeight),
        enabled = enabled,
        shape = shape,
        color = bg,
        contentColor = ink,
        border = borderStroke,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 6 dp gap is added only with an icon, so a label alone stays exactly centered.
            if (icon != null) {
                icon()
                Spacer(Modifier.width(6.dp))
            }
            Text(
                text = text,
                color = ink,
                fontSize = m.fontSizeButton,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
