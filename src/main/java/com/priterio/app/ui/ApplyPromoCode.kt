/*
 * Redeems the typed promo code, then clears the field, signals a wallet change and returns a
 * confirmation message.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState

import com.priterio.app.data.PriterioRepository

suspend fun applyPromoCode(
    repository: PriterioRepository,
    promo: MutableState<String>,
): String {
    val result = repository.redeemPromo(promo.value)
    // Reached only if redemption returns normally, so a failed redemption leaves the typed code in
    // place.
    promo.value = ""
    WalletRevision.changed()
    return "${formatToman(result.amount)} به کیف پول اضافه شد"
}
