/*
 * Draws a horizontally scrolling row of pill-shaped text chips inside a lazy grid item and keeps
 * one choice in a shared MutableState string. Each chip compares its own text with that state to
 * pick its colours. A tap writes the chip's text back into the state, which recomposes the row so
 * the new choice shows filled.
 */
package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChipRowItem(
    private val chips: List<String>,
    private val chipState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selection is by text equality, so duplicate labels highlight together, and a
                    // state value matching no label leaves every chip unfilled. For example, with
                    // chips All and Ending and state Ending, only the second chip is filled.
                    chips.forEach { chip ->
                        val sel = chipState.value == chip
                        // Clip comes before background so the fill takes the rounded shape.
                        // Padding comes last, so the tap area and the border both enclose the
                        // label's padding.
                        Text(
                            chip,
                            Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(if (sel) MaterialTheme.colorScheme.primary else Color.White)
                                .border(1.dp, if (sel) MaterialTheme.colorScheme.primary else line, RoundedCornerShape(999.dp))
                                .clickable { chipState.value = chip }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            color = if (sel) Color.White else Ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
    }
}
