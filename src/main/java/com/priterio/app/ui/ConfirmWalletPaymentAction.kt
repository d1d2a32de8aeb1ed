/*
 * Wraps one confirm tap of the wallet payment dialog as a function object that holds the model,
 * dialog state, auction, applied promo quote and callbacks, and passes them unchanged, in order,
 * to confirmWalletPayment on each invoke.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.Auction
import com.priterio.app.data.PromoQuote

/**
 * The payment dialog's confirm button: each tap calls [confirmWalletPayment] with these values.
 */
class ConfirmWalletPaymentAction(
    val model: ResourceViewModel<Auction>,
    val dialogVisible: MutableState<Boolean>,
    val settled: Boolean,
    val id: String,
    val auction: Auction,
    val onDeposit: () -> Unit,
    val onCoin: () -> Unit,
    val applied: MutableState<PromoQuote?>,
    val onOrder: (String) -> Unit,
    val onTracking: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = confirmWalletPayment(model,dialogVisible,settled,id,auction,onDeposit,onCoin,applied,onOrder,onTracking)
}
