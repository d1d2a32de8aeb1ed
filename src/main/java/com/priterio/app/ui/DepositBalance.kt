/*
 * Shows a label and the wallet's available balance from the view model's state, formatted with
 * formatToman.
 */
package com.priterio.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.priterio.app.data.Wallet

class DepositBalance(private val model: ResourceViewModel<Wallet>) {
    /**
     * A null state shows 0.0 rather than hiding the amount.
     */
    @Composable operator fun invoke() { Text("موجودی فعلی", color = Color.White.copy(alpha = .7f)); Text(formatToman(model.state.value?.availableBalance ?: 0.0), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold) }
}
