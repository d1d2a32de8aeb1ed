/*
 * Transfers coin to the recipient identified by normalized, then passes a Persian success message
 * naming the amount and recipient to onDone. Failures set error through userMessage instead, and
 * busy is cleared in every case.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage
import kotlinx.coroutines.CoroutineScope

class CoinTransferJob(
    private val repo: PriterioRepository,
    private val normalized: String,
    private val target: Double,
    private val onDone: (String) -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The message uses the amount returned in the transfer rather than target, formatted
            // with moneyNumber and then faDigits.
            try { val transfer = repo.transferCoin(normalized, target); onDone("${faDigits(moneyNumber(transfer.amount))} سکه به ${transfer.recipient.name} منتقل شد.") }
            catch (e: Exception) { error.value = e.userMessage("انتقال ناموفق بود") }
        } finally { busy.value = false }
    }
}
