/*
 * Draws a vertical step list in which each MzTimelineItem becomes one row: a spine column with a
 * state mark and a 2 dp connector, beside a title and optional detail text. MzTimeline reads
 * colours and sizes once from LocalPriterioColors, LocalPriterioMetrics and the Material colour
 * scheme. It passes them to the private TimelineMark, which picks one of three circle styles by
 * state. Each item's state also sets its row test tag, its title colour and its connector colour.
 */
package com.priterio.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics
import com.priterio.designsystem.PriterioColors

/**
 * Vertical timeline of a list of [MzTimelineItem]. The done mark is a circular box.
 * Colour logic: done = solid `success` + connector line `timelineDoneLine`, current = `soft` fill +
 * primary border, upcoming = surface fill + `timelineUpcomingBorder` border; the current/upcoming lines use `line`.
 */
@Composable
fun MzTimeline(items: List<MzTimelineItem>, modifier: Modifier = Modifier) {
    // These theme values are read once and shared by every row and mark below.
    val c = LocalPriterioColors.current
    val m = LocalPriterioMetrics.current
    val scheme = MaterialTheme.colorScheme

    Column(modifier = modifier) {
        items.forEachIndexed { index, item ->
            val stateTag = when (item.state) {
                MzTimelineState.Done -> "mz-tl-done"
                MzTimelineState.Current -> "mz-tl-current"
                MzTimelineState.Upcoming -> "mz-tl-upcoming"
            }
            Row(
                // The row is as tall as its tallest side, so the connector below can fill it.
                modifier = Modifier.height(IntrinsicSize.Min).semantics { testTag = stateTag },
                verticalAlignment = Alignment.Top,
            ) {
                // Timeline spine column (mark + line)
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    TimelineMark(item.state, m.timelineMark, c, scheme.primary, scheme.surface)
                    // With a single item, lastIndex is 0, so no connector is drawn; an empty list
                    // never enters the loop.
                    if (index != items.lastIndex) {
                        // The connector colour follows the item it hangs from, so the line leaving
                        // a Done item uses timelineDoneLine even when the next item is Current.
                        val line = if (item.state == MzTimelineState.Done) c.timelineDoneLine else c.line
                        Box(
                            Modifier
                                .width(2.dp)
                                .fillMaxHeight()
                                .background(line)
                                .padding(bottom = 8.dp),
                        )
                    }
                }
                // The connector fills the full row height, which includes this 18 dp bottom
                // padding, so the line runs across the gap to the next row's mark.
                Column(Modifier.padding(start = 12.dp, top = 0.dp, end = 0.dp, bottom = 18.dp)) {
                    Text(
                        text = item.title,
                        modifier = Modifier.semantics { testTag = "$stateTag-title" },
                        fontSize = m.fontSizeTimelineTitle,
                        fontWeight = FontWeight.Bold,
                        color = if (item.state == MzTimelineState.Current) scheme.primary else scheme.onSurface,
                    )
                    // A null detail leaves only the title; the connector still stretches to the
                    // shorter row.
                    item.detail?.let {
                        Text(
                            text = it,
                            fontSize = m.fontSizeTimelineDetail,
                            color = c.muted,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one circle whose style is chosen by state, with size taken from the timelineMark metric.
 */
@Composable
private fun TimelineMark(
    state: MzTimelineState,
    size: Dp,
    c: PriterioColors,
    primary: Color,
    surface: Color,
) {
    when (state) {
        MzTimelineState.Done -> Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(c.success),
            contentAlignment = Alignment.Center,
        ) {
            // Only the Done mark has content; the check has no content description.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                tint = Color.White,
            )
        }
        // The outer box is 8 dp wider than the other marks, and the 4 dp padding insets the
        // border. With a 20 dp size, a 28 dp soft disc surrounds a 20 dp bordered circle.
        MzTimelineState.Current -> Box(
            modifier = Modifier
                .size(size + 8.dp)
                .clip(CircleShape)
                .background(c.soft)
                .padding(4.dp)
                .border(2.dp, primary, CircleShape),
        )
        // This mark has the same size as Done, so only Current widens the spine column; the
        // centred column keeps every mark and connector on one axis.
        MzTimelineState.Upcoming -> Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(surface)
                .border(2.dp, c.timelineUpcomingBorder, CircleShape),
        )
    }
}
