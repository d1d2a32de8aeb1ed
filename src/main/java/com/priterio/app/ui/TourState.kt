/*
 * Holds tour geometry in Compose snapshot state, so readers recompose when it changes.
 */
package com.priterio.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

class TourState {
    var origin by mutableStateOf(Offset.Zero)
    /**
     * Writing an existing key replaces its Rect.
     */
    val targets = mutableStateMapOf<String, Rect>()
}
