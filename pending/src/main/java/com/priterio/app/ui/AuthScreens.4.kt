package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.sp
import com.priterio.designsystem.LocalPriterioColors

// Round numbered badge with a caption below, highlighted when the step is active.
@Composable
private fun KycStep(title: String, subtitle: String, active: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(if (active) MaterialTheme.colorScheme.primary else Color(0xFFE7E5E0)), contentAlignment = Alignment.Center) {
            Text(title, color = if (active) Color.White else LocalPriterioColors.current.muted, fontWeight = FontWeight.Bold)
        }
        Text(subtitle, color = if (active) MaterialTheme.colorScheme.primary else LocalPriterioColors.current.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Button that opens a dropdown of (value, display text) pairs. onSelect receives the value, never
 * the display text, and the caller owns the selection.
 */
@Composable
private fun BirthDateSelect(
    label: String,
    selected: String,
    options: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Kept across recompositions; the menu reopens only on a button click.
    var open by remember { mutableStateOf(false) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = LocalPriterioColors.current.muted, fontSize = 12.sp)
        Box {
            TextButton(
                onClick = { open = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(24.dp))
                    .background(LocalPriterioColors.current.surface),
            ) {
                // Shows the display text of the first option whose value equals selected, so
                // duplicate values resolve to the first. When nothing matches, such as an empty or
                // unknown selection, the field label is shown instead.
                Text(
                    options.firstOrNull { it.first == selected }?.second ?: label,
                    color = LocalPriterioColors.current.text,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Placed in the same Box as the button so the menu anchors to it.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // Each item closes the menu before reporting its value.
                options.forEach { (value, labelText) ->
                    DropdownMenuItem(
                        text = { Text(labelText) },
                        onClick = {
                            open = false
                            onSelect(value)
                        },
                    )
                }
            }
        }
        // Shown under every select, whatever is selected.
        Text(
            "En scrollant dans la liste, vous avancez dans le formulaire.",
            color = LocalPriterioColors.current.muted,
            fontSize = 11.sp,
        )
    }
}
