/*
 * Submits a card transfer for a fixed amount through the repository and returns a fixed Persian
 * confirmation string.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository

class CardTransferRequest(
    private val value: Double,
    private val note: MutableState<String>,
) : suspend (PriterioRepository) -> String {
    /**
     * The note is read when invoked, not when constructed.
     */
    override suspend fun invoke(repository: PriterioRepository): String { repository.cardTransfer(value, note.value); return "درخواست ثبت شد و پس از تأیید مدیر شارژ می\u200cشود" }
}
