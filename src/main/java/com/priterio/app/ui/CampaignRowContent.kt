/*
 * Renders one campaign: a title row with a status pill, an optional description, a progress
 * section, key-value lines for reward, end date and identity check, and an optional reward-detail
 * chip. Apart from the inner Row, the children are emitted straight into the caller's layout
 * scope, so the caller's container decides how they stack.
 */
package com.priterio.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.app.data.Campaign
import com.priterio.designsystem.LocalPriterioColors

@Composable
internal fun CampaignRowContent(row: Campaign) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the title all leftover width, which keeps the status pill at its
        // natural size at the row's end.
        Text(row.title, modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        CampaignStatusPill(row.status)
    }
    // A blank or whitespace-only description is dropped completely, along with its top padding.
    row.description.takeIf { it.isNotBlank() }?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = LocalPriterioColors.current.muted) }
    Spacer(Modifier.height(12.dp))
    CampaignProgress(row)
    Spacer(Modifier.height(8.dp))
    Kv("جایزه", row.rewardText)
    // The end-date line appears only when the campaign has an end time.
    row.endTime?.let { Kv("پایان", shortDate(it)) }
    if (row.requiresKyc) Kv("شرط", "احراز هویت")
    // The spacer is inside the let, so no gap is left when there is no reward detail.
    row.rewardDetail?.let {
        Spacer(Modifier.height(8.dp))
        StatusChip(it)
    }
}
