package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository

suspend fun changePasswordWithCode(
    repository: PriterioRepository,
    next: MutableState<String>,
    current: MutableState<String>,
    withCode: MutableState<Boolean>,
    code: MutableState<String>,
    codeSentTo: MutableState<String?>
): String {
    val nextPassword = next.value
    val currentPassword = current.value
    val codeValue = code.value
    // Either the current password or the emailed/sent code is passed, never both
    repository.changePassword(
        nextPassword,
        if (withCode.value) null else currentPassword,
        if (withCode.value) codeValue else null
    )
    // Inputs are cleared only after changePassword returns; if it throws, the passwords, code and
    // codeSentTo keep their values.
    current.value = ""
    code.value = ""
    next.value = ""
    // Resetting this means the next code-based change starts without a recorded destination.
    codeSentTo.value = null
    return "رمز عبور تغییر کرد"
}
