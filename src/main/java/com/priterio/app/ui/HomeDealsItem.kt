/*
 * Returns a lazy-grid item lambda for a full-width header row, with a bold title at the start and
 * a tappable link that calls onDeals.
 */
package com.priterio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal fun HomeDealsItem(onDeals: () -> Unit): @Composable LazyGridItemScope.() -> Unit = {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "آگهی\u200cهای واگذاری",
            Modifier.weight(1f),
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )
        // Only this text reacts to taps, not the whole row.
        Text(
            "همه",
            Modifier.clickable(onClick = onDeals),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
    }
}
