package com.priterio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.app.data.SupportTicket
import com.priterio.designsystem.LocalPriterioColors

// Draws one support ticket as a soft card with its subject, category and date,
// and a status pill, and reports taps through the given callback.
@Composable
private fun TicketRow(t: SupportTicket, onClick: () -> Unit) {
    // Padding comes before clickable, so the 8dp gap below the card is outside the tap area.
    SoftCard(Modifier.padding(bottom = 8.dp).clickable { onClick() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight lets the text take the leftover width, keeping the pill at the row's end.
            Column(Modifier.weight(1f)) {
                Text(t.subject, fontWeight = FontWeight.ExtraBold)
                // Category label falls back to the raw category key when it is not listed.
                Text(
                    "${ticketCategories.firstOrNull { it.first == t.category }?.second ?: t.category} • ${shortDate(t.lastMessageAt)}",
                    fontSize = 12.sp,
                    color = LocalPriterioColors.current.muted
                )
            }
            // Only "answered" and "closed" get their own colours; every other status value,
            // including any not listed here, is drawn with the warning colours.
            val (bg, fg) = when (t.status) {
                "answered" -> successBg to successInk
                "closed" -> Color(0xFFF3F4F6) to ink
                else -> warnBg to warnInk
            }
            Pill(ticketStatusLabel(t.status), bg, fg)
        }
    }
}
