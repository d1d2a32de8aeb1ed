/*
 * Renders one row per referral level with a positive count, pairing its label with its income.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import com.priterio.app.data.ReferralLevel

@Composable
internal fun ReferralLevelsContent(levels: List<ReferralLevel>) {
    levels.filter { it.count > 0 }.forEach { lvl ->
        Kv(faDigits("سطح ${lvl.level} (${lvl.percent}٪) • ${lvl.count} نفر"), formatToman(lvl.income))
    }
}
