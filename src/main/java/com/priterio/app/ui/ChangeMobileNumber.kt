/*
 * Submits the verification code for the entered mobile number, which is first reduced by
 * BankValidation.digits. Once the repository call returns, it clears the form state and notifies
 * onChanged.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.BankValidation
import com.priterio.app.data.PriterioRepository

suspend fun changeMobileNumber(
    repository: PriterioRepository,
    onChanged: () -> Unit,
    mobile: MutableState<String>,
    code: MutableState<String>,
    sentTo: MutableState<String?>
): String {
    val normalizedMobile = BankValidation.digits(mobile.value)
    // An exception here skips all the resets below, so the entered values stay.
    repository.verifyMobile(normalizedMobile, code.value)
    mobile.value = ""
    code.value = ""
    sentTo.value = null
    onChanged()
    return "شماره موبایل تغییر کرد"
}
