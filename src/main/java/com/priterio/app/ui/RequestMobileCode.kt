/*
 * Requests a verification code for the entered mobile number, reduced by BankValidation.digits,
 * and stores the masked destination the repository returns in sentTo.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.BankValidation
import com.priterio.app.data.PriterioRepository

suspend fun requestMobileCode(
    repository: PriterioRepository,
    mobile: MutableState<String>,
    sentTo: MutableState<String?>
): String? {
    val normalizedMobile = BankValidation.digits(mobile.value)
    val response = repository.requestMobile(normalizedMobile)
    sentTo.value = response.masked
    // Unlike the other actions, this one always returns null instead of a message.
    return null
}
