package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.Auction
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Wallet
import kotlinx.coroutines.CoroutineScope

/**
 * The payment screen's order-status button: each tap calls [startOrderStatusCheck] with these
 * values.
 */
class CheckOrderStatusAction(
    val scope: CoroutineScope,
    val checking: MutableState<Boolean>,
    val statusNote: MutableState<String?>,
    val wallet: ResourceViewModel<Wallet>,
    val repository: PriterioRepository,
    val id: String,
    val auction: Auction,
    val onOrder: (String) -> Unit,
    val onTracking: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = startOrderStatusCheck(scope,checking,statusNote,wallet,repository,id,auction,onOrder,onTracking)
}
