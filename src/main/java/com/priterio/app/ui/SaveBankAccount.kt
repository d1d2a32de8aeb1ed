/*
 * Sends the form's card, IBAN and holder values to the repository and calls onSaved only if the
 * save succeeds. A failure sets a message instead, and busy is cleared either way.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage

internal suspend fun saveBankAccount(
    repo: PriterioRepository,
    onSaved: () -> Unit,
    card: MutableState<String>,
    iban: MutableState<String>,
    holder: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The IBAN field holds the part after the country code, so "IR" is prepended; for example,
        // "0123" is sent as "IR0123".
        repo.addBankAccount(card.value, "IR" + iban.value, holder.value)
        onSaved()
    } catch (e: Exception) {
        error.value = e.userMessage("ثبت حساب ناموفق بود")
    } finally {
        busy.value = false
    }
}
