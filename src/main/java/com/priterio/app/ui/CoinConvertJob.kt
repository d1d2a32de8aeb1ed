/*
 * Converts coin for a target amount through the repository, calling onDone on success or putting a
 * user message from userMessage into error on failure.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage
import kotlinx.coroutines.CoroutineScope

class CoinConvertJob(
    private val repo: PriterioRepository,
    private val target: Double,
    private val onDone: () -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The outer finally clears busy whether the conversion succeeds or throws.
        try {
            try { repo.convertCoin(target); onDone() }
            catch (e: Exception) { error.value = e.userMessage("تبدیل ناموفق بود") }
        } finally { busy.value = false }
    }
}
