package com.priterio.designsystem.component

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Bottom navigation bar. The first item whose icon is "home" is promoted to a
 * raised primary disc that sits in a notch cut into the bar; the other items
 * are split into a left and a right group around it. Without such an item, a
 * plain capsule bar is drawn.
 *
 * @param items the tabs
 * @param selectedId the selected item's [MzBottomBarItem.id]
 * @param modifier modifier for the bar container
 * @param onSelect tap handler, receives the tapped item's id
 */
@Composable
fun MzBottomBar(
    items: List<MzBottomBarItem>,
    selectedId: String,
    modifier: Modifier = Modifier,
    onSelect: (id: String) -> Unit,
) {
    val colors = LocalPriterioColors.current
    val home = items.firstOrNull { it.icon == "home" }
    // Every item with the "home" icon is dropped here, but only the first one becomes the disc.
    // Any further "home" items are not rendered.
    val rest = items.filterNot { it.icon == "home" }
    // Non-home items are split around the centre; the left group gets the odd one.
    val leftItems = rest.take((rest.size + 1) / 2)
    val rightItems = rest.drop((rest.size + 1) / 2)

    // This box has no top padding, but the disc extends 26dp above it. That room has to come from
    // the layout around the bar.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .padding(bottom = 10.dp),
    ) {
        val barShape = if (home != null) Cradle else BarCapsule
        // The shadow, fill and border all use barShape, so all three follow the notch. The 2dp
        // padding after the border keeps the cells off the outline.
        val barModifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .shadow(
                elevation = 16.dp,
                shape = barShape,
                clip = false,
                ambientColor = Color(0x14242818),
                spotColor = Color(0x2E242818),
            )
            .background(BarFill, barShape)
            .border(1.dp, colors.line.copy(alpha = 0.9f), barShape)
            .padding(2.dp)
        Row(
            modifier = barModifier,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (home != null) {
                // Left group, home label under the disc, right group.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    leftItems.forEach {
                        TabCell(
                            item = it,
                            selected = it.id == selectedId,
                            modifier = Modifier.weight(1f),
                            onClick = { onSelect(it.id) },
                        )
                    }
                }
                // Both side rows take weight 1f, so this fixed slot stays at the bar's horizontal
                // centre. The disc (TopCenter) and the notch (w / 2) share that centre. With
                // unequal weights the label would move off the notch.
                HomeLabel(
                    item = home,
                    selected = home.id == selectedId,
                    onClick = { onSelect(home.id) },
                )
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rightItems.forEach {
                        TabCell(
                            item = it,
                            selected = it.id == selectedId,
                            modifier = Modifier.weight(1f),
                            onClick = { onSelect(it.id) },
                        )
                    }
                }
            } else {
                rest.forEach {
                    TabCell(
                        item = it,
                        selected = it.id == selectedId,
                        modifier = Modifier.weight(1f),
                        onClick = { onSelect(it.id) },
                    )
                }
            }
        }
        // The home disc rises out of the notch, over the bar's top edge.
        if (home != null) {
            HomeDisc(
                item = home,
                modifier = Modifier.align(Alignment.TopCenter),
                onClick = { onSelect(home.id) },
            )
        }
    }
}

private val BarCapsule = RoundedCornerShape(32.dp)
private val Pill = RoundedCornerShape(22.dp)
private val BarFill = Color.White.copy(alpha = 0.96f)

private val Cradle: Shape = object : Shape {
    override fun createOutline(
        size: Size,
        layoutDirection: LayoutDirection,
        density: Density,
    ): Outline = Outline.Generic(density.cradlePath(size))
}

private fun Density.cradlePath(size: Size): Path {
    val w = size.width
    val h = size.height
    // 28dp + 6dp = 34dp, so 6dp of clearance remains around the disc.
    val r = (FabRadius + NotchGap).toPx()     // notch: disc + clearance
    val nl = 15.dp.toPx()                     // notch skirt reach
    val g = 1.dp.toPx()                       // gap between notch and skirt corner
    // A bar lower than 64dp gets fully rounded ends instead of 32dp corners.
    val bodyR = 32.dp.toPx().coerceAtMost(h / 2f)  // = the band's capsule
    val cx = w / 2f
    val fy = -FabLift.toPx()                  // disc center (0 = top edge)

    fun fallbackRoundedRect(): Path = Path().apply {
        addRoundRect(RoundRect(0f, 0f, w, h, CornerRadius(bodyR)))
    }

    // Notch coordinates, origin at the disc center: the skirt corner sits on
    // the top edge just outside the notch; the skirt runs from it onto the
    // circle at a tangent point.
    val dx = -r - g
    // Relative to the disc centre the top edge is at y = -fy, here -2dp.
    val dy = -fy
    val d2 = dx * dx + dy * dy
    val a = d2 - r * r
    // When a <= 0 the skirt corner is on or inside the circle, so no tangent exists and sqrt(a)
    // would be NaN. The width bound leaves at least 10dp of straight rim between each corner arc
    // and its skirt with the current constants.
    if (a <= 0f || w < 120.dp.toPx() + 2f * bodyR) return fallbackRoundedRect()
    // Two tangent points; take the one whose height faces the band.
    val root = sqrt(dy * dy * r * r * a)
    val c = dx * r * r
    val x1 = (c - root) / d2
    val x2 = (c + root) / d2
    val s = sqrt(r * r - x1 * x1)
    val s2 = sqrt(r * r - x2 * x2)
    val sign = if (dy < 0f) -1f else 1f
    // The square roots drop the sign of y, so the root that gives the smaller positive height is
    // chosen. Worked: with r = 34dp and the skirt corner at (-35, -2)dp, this gives x1 ≈ -33.4 and
    // s ≈ 6.4. That point lies about 8.4dp below the top edge.
    val (side, xl) = if (sign * s > sign * s2) s to x1 else s2 to x2
    val edgeY = dy + fy                       // top edge in bar coordinates
    // With the current constants the skirt starts r + g + nl = 34 + 1 + 15 = 50dp left of the
    // centre.
    val leftStart = NotchPoint(cx + (dx - nl), edgeY)     // skirt start on the top edge
    val leftControl = NotchPoint(cx + dx, edgeY)          // skirt control = skirt corner
    val leftTangent = NotchPoint(cx + xl, fy + side)      // left tangent point on the circle
    val rightTangent = NotchPoint(cx - xl, fy + side)     // right tangent point (mirror)
    val rightControl = NotchPoint(cx - dx, edgeY)         // mirrored skirt control
    val rightEnd = NotchPoint(cx - (dx - nl), edgeY)      // mirrored skirt end
    val a1 = Math.toDegrees(atan2(leftTangent.y - fy, leftTangent.x - cx).toDouble()).toFloat()
    val a2 = Math.toDegrees(atan2(rightTangent.y - fy, rightTangent.x - cx).toDouble()).toFloat()
    var sweep = a2 - a1                       // through the TOP (notch)
    // atan2 works in y-down coordinates here, so 90° points below the centre. With the current
    // constants a1 ≈ 169° and a2 ≈ 11°, so the sweep is about -158° and passes 90°. The arc
    // therefore bows down into the bar and reaches fy + r = 36dp below the top edge.
    if (sweep > 0f) sweep -= 360f

    return Path().apply {
        // The outline runs clockwise from the end of the top-left corner arc and closes back onto
        // that point after the last corner.
        moveTo(bodyR, 0f)                                 // top-left corner
        lineTo(leftStart.x, leftStart.y)                  // rim to notch
        quadraticTo(leftControl.x, leftControl.y, leftTangent.x, leftTangent.y) // skirt onto the circle
        arcTo(                                            // notch arc
            rect = Rect(cx - r, fy - r, cx + r, fy + r),
            startAngleDegrees = a1,
            sweepAngleDegrees = sweep,
            forceMoveTo = false,
        )
        quadraticTo(rightControl.x, rightControl.y, rightEnd.x, rightEnd.y) // mirrored skirt
        lineTo(w - bodyR, 0f)                             // rim to top-right corner
        arcTo(Rect(w - 2f * bodyR, 0f, w, 2f * bodyR), -90f, 90f, false)
        lineTo(w, h - bodyR)
        arcTo(Rect(w - 2f * bodyR, h - 2f * bodyR, w, h), 0f, 90f, false)
        lineTo(bodyR, h)
        arcTo(Rect(0f, h - 2f * bodyR, 2f * bodyR, h), 90f, 90f, false)
        lineTo(0f, bodyR)
        arcTo(Rect(0f, 0f, 2f * bodyR, 2f * bodyR), 180f, 90f, false)
        close()
    }
}

/** A tab: tinted icon over its label, with a soft pill behind it when selected. */
@Composable
private fun TabCell(
    item: MzBottomBarItem,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val colors = LocalPriterioColors.current
    val metrics = LocalPriterioMetrics.current
    val scheme = MaterialTheme.colorScheme
    val tint by animateColorAsState(
        targetValue = if (selected) scheme.primary else colors.tabInactive,
        animationSpec = tween(180),
        label = "tabTint",
    )
    val pill by animateColorAsState(
        targetValue = if (selected) colors.lineSoft else Color.Transparent,
        animationSpec = tween(180),
        label = "tabPill",
    )
    // clip comes before background and clickable, so the pill and the ripple share the rounded
    // shape. The padding comes after clickable, so the whole cell, padding included, is tappable.
    Column(
        modifier = modifier
            .clip(Pill)
            .background(pill)
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp)
            .padding(top = 8.dp, bottom = 2.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = priterioIcon(item.icon, selected),
            contentDescription = item.label,
            modifier = Modifier.size(24.dp),
            tint = tint,
        )
        Text(
            text = item.label,
            color = tint,
            fontSize = metrics.fontSizeTabLabel,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            lineHeight = 13.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Label shown in the bar under the home disc. */
@Composable
private fun HomeLabel(
    item: MzBottomBarItem,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = LocalPriterioColors.current
    val scheme = MaterialTheme.colorScheme
    val tint by animateColorAsState(
        targetValue = if (selected) scheme.primary else colors.tabInactive,
        animationSpec = tween(180),
        label = "homeLabel",
    )
    // The label is 56dp wide, equal to the disc's diameter. Both this label and the disc report
    // the home id.
    Box(
        modifier = Modifier
            .width(56.dp)
            .height(54.dp)
            .clickable(onClick = onClick),
    ) {
        Text(
            text = item.label,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 2.5.dp),
            color = tint,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            lineHeight = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** The home disc: a primary circle raised over the bar's top edge. */
@Composable
private fun HomeDisc(
    item: MzBottomBarItem,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Here the offset is -(-2dp + 28dp) = -26dp. The 56dp disc then spans -26dp to +30dp, and its
    // centre sits 2dp below the bar's top edge, matching fy in cradlePath. The offset leaves the
    // measured size unchanged, so the raised part draws outside this box. The shadow comes before
    // the clip so the clip doesn't cut it off. The clip comes before clickable so the ripple is
    // circular.
    Box(
        modifier = modifier
            // Places the disc's center on the notch center.
            .offset(y = -(FabLift + FabRadius))
            .size(FabRadius * 2)
            .shadow(
                elevation = 10.dp,
                shape = CircleShape,
                ambientColor = Color(0x55EF4C2E),
                spotColor = Color(0x66EF4C2E),
            )
            .clip(CircleShape)
            .background(scheme.primary)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = priterioIcon(item.icon, true),
            contentDescription = item.label,
            modifier = Modifier.size(26.dp),
            tint = scheme.onPrimary,
        )
    }
}

private val FabRadius = 28.dp        // radius of the home disc
private val NotchGap = 6.dp          // notch clearance around the disc
private val FabLift = (-2).dp        // disc lift over the bar's top edge (negative: center below it)
