package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Withdrawal

suspend fun submitWithdrawal(
    repository: PriterioRepository,
    value: Double,
    target: String,
    history: ResourceViewModel<List<Withdrawal>>,
    success: MutableState<Withdrawal?>,
    amount: MutableState<TextFieldValue>,
): String? {
    // If withdraw throws, the amount field and the history stay as they were.
    success.value = repository.withdraw(value, target)
    amount.value = TextFieldValue()
    history.reload()
    // The hold leaves the available balance, so the screens that show it reload.
    WalletRevision.changed()
    // Null means no message; the outcome is shown through success.
    return null
}
