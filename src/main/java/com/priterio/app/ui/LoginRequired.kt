/*
 * Renders a full-screen gate with a title, a message and two actions whose handlers come from the
 * caller. LoginRequired paints a gradient backdrop with soft orbs behind it, then a width-capped
 * glass card that fades, rises and scales in once after first composition, with a GlassLock badge
 * overlapping the card's top edge. GlassLock runs one infinite transition that drives a gentle bob
 * and a periodic shine sweep over a lock drawn by drawLock on a 96-unit grid. Nearly all drawn
 * geometry is proportional to canvas size, so shapes scale with their containers.
 */
package com.priterio.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.designsystem.LocalPriterioColors

/**
 * Brand tints the glow aura, the lock body gradient and the keyhole; BrandDeep is used only at the
 * keyhole gradient's bottom end.
 */
private val Brand = Color(0xFFEF4C2E)
private val BrandDeep = Color(0xFFC73A1F)
private val GlassWhite = Color(0xFFFFFFFF)

/**
 * onLogin and onBrowse are called only from the two action buttons; the only local state is the
 * one-shot enter animation.
 */
@Composable
fun LoginRequired(
    onLogin: () -> Unit,
    onBrowse: () -> Unit,
) {
    // Enter animation
    val mounted = remember { mutableStateOf(false) }
    // The effect runs once after the first composition and flips mounted, so the target changes
    // from 0 to 1 and the card animates over 520 ms. If mounted started as true, the card would
    // appear at full opacity with no transition.
    LaunchedEffect(Unit) { mounted.value = true }
    val enter by animateFloatAsState(
        targetValue = if (mounted.value) 1f else 0f,
        animationSpec = tween(520),
        label = "gate-enter",
    )

    // The backdrop gradient ends at a fixed pixel point (900, 2000) rather than one derived from
    // the box size, so its spread does not follow the screen dimensions.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        Color(0xFFFFF6F2),
                        Paper,
                        Color(0xFFFDEEE6),
                    ),
                    start = Offset(0f, 0f),
                    end = Offset(900f, 2000f),
                )
            )
            .drawBehind { drawOrbs() },
        contentAlignment = Alignment.Center,
    ) {
        // The extra 56dp top padding matches the badge's -56dp offset, so the lifted badge stays
        // inside this box's bounds. widthIn caps the card at 360dp on wide screens.
        Box(
            modifier = Modifier
                .padding(horizontal = 20.dp, vertical = 24.dp)
                .padding(top = 56.dp)
                .widthIn(max = 360.dp)
                .graphicsLayer {
                    // At enter = 0 the card is invisible, 16dp lower and scaled to 0.97. At enter
                    // = 0.5 it is half opaque, 8dp lower and scaled to 0.985. At 1 it rests in
                    // place.
                    alpha = enter
                    translationY = (1f - enter) * 16.dp.toPx()
                    scaleX = 0.97f + enter * 0.03f
                    scaleY = 0.97f + enter * 0.03f
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Glass card
            val cardShape = RoundedCornerShape(28.dp)
            // The 72dp top padding clears the 112dp badge raised by 56dp. Its lower 56dp half
            // overlaps the card, leaving a 16dp gap above the title.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                GlassWhite.copy(alpha = 0.72f),
                                GlassWhite.copy(alpha = 0.34f)
                            )
                        )
                    )
                    .border(
                        1.dp,
                        Brush.linearGradient(
                            listOf(
                                GlassWhite.copy(alpha = 0.95f),
                                GlassWhite.copy(alpha = 0.35f)
                            )
                        ),
                        cardShape,
                    )
                    .padding(start = 22.dp, top = 72.dp, end = 22.dp, bottom = 22.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Title
                Text(
                    "این بخش مخصوص اعضاست",
                    color = Ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "برای دیدن این صفحه وارد حساب خود شوید یا در چند ثانیه ثبت‌نام کنید. با ایمیل یا شماره موبایل، کد ورود برایتان فرستاده می‌شود.",
                    color = LocalPriterioColors.current.muted,
                    fontSize = 13.5.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 25.sp,
                )
                Spacer(Modifier.height(22.dp))
                // Actions
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Primary("ورود / ثبت‌نام", onClick = onLogin)
                    Ghost("فعلاً مشاهده می‌کنم", onClick = onBrowse)
                }
            }

            // Floating glass lock badge
            GlassLock(Modifier.align(Alignment.TopCenter).offset(y = (-56).dp))
        }
    }
}

/**
 * The caller's modifier is applied first, so its align and offset place the badge before the
 * graphicsLayer bob shifts it further.
 */
@Composable
private fun GlassLock(modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "gate-lock")
    // floatY goes from 0 to -5 over 2250 ms and then reverses, so a full up-and-down cycle takes
    // 4500 ms. The value is read as dp, so the badge rises by at most 5dp.
    val floatY by transition.animateFloat(
        initialValue = 0f,
        targetValue = -5f,
        animationSpec = infiniteRepeatable(
            animation = tween(2250),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "gate-float",
    )
    // The keyframes hold shine at 0 for 3000 ms, then ramp it linearly to 1 by 5000 ms. The
    // default restart mode then snaps it back to 0, giving a 2-second sweep every 5 seconds.
    val shine by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 5000
                0f at 0 using LinearEasing
                0f at 3000 using LinearEasing
                1f at 5000 using LinearEasing
            },
        ),
        label = "gate-shine",
    )

    // The circle clip also confines the glow and shine canvases to the badge's disc.
    Box(
        modifier = modifier
            .graphicsLayer { translationY = floatY.dp.toPx() }
            .size(112.dp)
            .clip(CircleShape)
            .background(
                Brush.linearGradient(
                    listOf(
                        GlassWhite.copy(alpha = 0.85f),
                        GlassWhite.copy(alpha = 0.35f)
                    )
                )
            )
            .border(1.dp, GlassWhite.copy(alpha = 0.9f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Glow aura
        Canvas(Modifier.fillMaxSize()) {
            // The radial glow fades out at 0.38 of the width, which is about 42.6dp inside the
            // 112dp badge.
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(Brand.copy(alpha = 0.32f), Color.Transparent),
                    center = center,
                    radius = size.width * 0.38f,
                )
            )
        }
        // Lock icon
        Canvas(Modifier.size(66.dp, 77.dp)) {
            // In the 66×77dp canvas, u is 66/96 ≈ 0.69dp per unit. The lock's lowest point, at 106
            // units, lands near 73dp, inside the 77dp height.
            drawLock()
        }
        // Shine sweep
        Canvas(Modifier.fillMaxSize()) {
            // The band is 30% of the width. x runs from -sw at shine 0 to width + sw at shine 1,
            // so the band begins and ends off the disc. For a width of 300px, x moves from -90 to
            // 390.
            val sw = size.width * 0.3f
            val x = -sw + (size.width + sw * 2) * shine
            // The band is a parallelogram reaching 20% above and below the canvas. Its bottom edge
            // is shifted left by 0.3 of the height, which gives the diagonal slant.
            val path = Path().apply {
                moveTo(x, -size.height * 0.2f)
                lineTo(x + sw, -size.height * 0.2f)
                lineTo(x + sw - size.height * 0.3f, size.height * 1.2f)
                lineTo(x - size.height * 0.3f, size.height * 1.2f)
                close()
            }
            // The gradient spans from the band's lower-left x to its upper-right x, so the
            // brightest white runs through the middle of the slanted band.
            drawPath(
                path,
                brush = Brush.horizontalGradient(
                    colors = listOf(Color.Transparent, GlassWhite.copy(alpha = 0.7f), Color.Transparent),
                    startX = x - size.height * 0.3f,
                    endX = x + sw,
                ),
            )
        }
    }
}

/**
 * Orb centres use both dimensions but radii use only the width, so the orbs stay circular and
 * scale with screen width on tall screens.
 */
private fun DrawScope.drawOrbs() {
    drawOrb(
        center = Offset(size.width * 0.05f, size.height * 0.22f),
        radius = size.width * 0.62f,
        color = Color(0xFFFF7A5C),
        a = 0.75f,
    )
    drawOrb(
        center = Offset(size.width * 0.98f, size.height * 0.82f),
        radius = size.width * 0.55f,
        color = Color(0xFFFFC46B),
        a = 0.7f,
    )
    drawOrb(
        center = Offset(size.width * 0.35f, size.height * 0.68f),
        radius = size.width * 0.42f,
        color = Color(0xFFF9A8C0),
        a = 0.45f,
    )
}

/**
 * The gradient and the circle share one radius, so each orb fades from alpha a at its centre to
 * fully transparent exactly at its edge.
 */
private fun DrawScope.drawOrb(center: Offset, radius: Float, color: Color, a: Float) {
    drawCircle(
        brush = Brush.radialGradient(
            listOf(color.copy(alpha = a), color.copy(alpha = 0f)),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

private fun DrawScope.drawLock() {
    // u maps the 96-unit design grid onto the canvas width. off converts unit coordinates to
    // pixels and uses the same u for y, which keeps the lock's proportions regardless of canvas
    // height.
    val u = size.width / 96f
    val off = { x: Float, y: Float -> Offset(x * u, y * u) }

    val shackleBrush = Brush.linearGradient(
        colors = listOf(GlassWhite.copy(alpha = 0.95f), Color(0xFFEE7D66).copy(alpha = 0.9f)),
        start = off(26f, 14f),
        end = off(70f, 52f),
    )
    // stroke is used only by the arc; the two legs pass strokeW and the round cap directly to
    // drawLine.
    val strokeW = 9f * u
    val stroke = Stroke(width = strokeW, cap = StrokeCap.Round)

    // Shackle
    drawLine(shackleBrush, off(26f, 52f), off(26f, 36f), strokeWidth = strokeW, cap = StrokeCap.Round)
    // The legs at x 26 and 70 run from y 52 up to y 36. The arc's 44-unit box spans x 26 to 70
    // with its top at y 14, so its centre sits at y 36. Sweeping 180° from 180° draws the top
    // half, which meets both leg tops.
    drawLine(shackleBrush, off(70f, 52f), off(70f, 36f), strokeWidth = strokeW, cap = StrokeCap.Round)
    // Top semicircle joining both legs
    drawArc(
        brush = shackleBrush,
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = off(26f, 14f),
        size = Size(44f * u, 44f * u),
        style = stroke,
    )

    // Body
    val bodyBrush = Brush.linearGradient(
        colors = listOf(
            GlassWhite.copy(alpha = 0.95f),
            Color(0xFFFBD9D0).copy(alpha = 0.7f),
            Brand.copy(alpha = 0.55f),
        ),
        start = off(10f, 48f),
        end = off(86f, 106f),
    )
    // The body covers 10..86 by 48..106 units. It is drawn after the shackle, so the leg ends at y
    // 52 are hidden beneath it.
    drawRoundRect(
        brush = bodyBrush,
        topLeft = off(10f, 48f),
        size = Size(76f * u, 58f * u),
        cornerRadius = CornerRadius(18f * u, 18f * u),
    )

    // Body highlight
    drawRoundRect(
        color = GlassWhite.copy(alpha = 0.85f),
        topLeft = off(10.75f, 48.75f),
        size = Size(74.5f * u, 56.5f * u),
        cornerRadius = CornerRadius(17.25f * u, 17.25f * u),
        style = Stroke(width = 1.5f * u),
    )

    // Highlight line
    drawLine(
        color = GlassWhite.copy(alpha = 0.9f),
        start = off(24f, 56f),
        end = off(64f, 54f),
        strokeWidth = 3f * u,
        cap = StrokeCap.Round,
    )

    // Keyhole
    val keyholeBrush = Brush.verticalGradient(
        colors = listOf(Brand, BrandDeep),
        startY = u * 66f,
        endY = u * 92f,
    )
    // The keyhole circle spans y 66.5..81.5 and the slot spans 78..92. The gradient's 66..92 range
    // covers both, and the slot overlaps the circle so they read as one shape.
    drawCircle(brush = keyholeBrush, radius = u * 7.5f, center = off(48f, 74f))
    // The 6-unit slot is centred on x 48. Its 3-unit corner radius equals half its width, which
    // fully rounds both ends.
    drawRoundRect(
        brush = keyholeBrush,
        topLeft = off(45f, 78f),
        size = Size(6f * u, 14f * u),
        cornerRadius = CornerRadius(3f * u, 3f * u),
    )
}
