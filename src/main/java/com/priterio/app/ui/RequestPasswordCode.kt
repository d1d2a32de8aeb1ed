package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository

suspend fun requestPasswordCode(
    repository: PriterioRepository,
    codeSentTo: MutableState<String?>
): String {
    val response = repository.passwordCode()
    // changePassword resets this to null after a successful password change.
    codeSentTo.value = response.masked
    return "کد ارسال شد"
}
