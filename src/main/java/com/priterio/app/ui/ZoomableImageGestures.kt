/*
 * Tracks one touch sequence from first press until every pointer lifts, scaling and panning the
 * shared state.
 */
package com.priterio.app.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

/** Two-finger zoom, and moving the image once it is enlarged. */
internal suspend fun AwaitPointerEventScope.zoomGestures(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    // The gesture starts even if another handler already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val multiTouch = event.changes.size > 1
        val zoomed = scale.floatValue > 1f
        // One finger at scale 1 is left unconsumed for other handlers.
        if (multiTouch || zoomed) {
            // Example: scale 4 times pinch zoom 1.5 gives 6, clamped to 5.
            scale.floatValue = (scale.floatValue * event.calculateZoom()).coerceIn(1f, 5f)
            // Back at scale 1 the offset resets, so an unzoomed image never stays shifted.
            offset.value =
                if (scale.floatValue == 1f) Offset.Zero
                else offset.value + event.calculatePan()
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
