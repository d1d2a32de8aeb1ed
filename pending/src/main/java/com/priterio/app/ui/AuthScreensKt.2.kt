package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics
import com.priterio.designsystem.component.MzBottomSheet

// Birth date picker: a label, a field that displays the chosen option, and a bottom sheet
// listing all options from which one can be selected.
@Composable
private fun BirthDateSelect(label: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // Open state is local to this composable, so the sheet closes if the picker leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    val c = LocalPriterioColors.current
    val m = LocalPriterioMetrics.current
    val shape = RoundedCornerShape(m.radiusInput)
    // Looks up the display text for the selected value, and the first match wins if values repeat.
    // A value not in options, for example "" when no choice is made yet, shows an empty field
    // rather than the raw value.
    val shownLabel = options.firstOrNull { it.first == selected }?.second.orEmpty()
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = label, color = MaterialTheme.colorScheme.onSurface, fontSize = m.fontSizeLabel, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(m.labelGap))
        // Clipping comes before clickable so the press ripple stays inside the rounded border.
        Row(
            Modifier.fillMaxWidth().height(m.inputHeight).clip(shape).border(1.dp, c.line, shape)
                .clickable { open = true }.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(text = shownLabel, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
            Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = c.placeholder)
        }
    }
    if (open) {
        MzBottomSheet(onDismiss = { open = false }, title = label) {
            // The 420dp cap with scrolling keeps a long list, such as all days or years, inside
            // the sheet.
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                options.forEach { (value, text) ->
                    val isSel = value == selected
                    val bg = if (isSel) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent
                    // A tap reports the value and closes the sheet, but highlighting follows the
                    // selected parameter, so the caller must pass the new value back.
                    Text(
                        text = text,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bg)
                            .clickable { onSelect(value); open = false }.padding(horizontal = 12.dp, vertical = 12.dp),
                        color = if (isSel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
