/*
 * Changes the password through the repository, using either the current password or a sent code
 * depending on withCode. It then clears every entered secret and the recorded code destination.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository

suspend fun changePassword(
    repository: PriterioRepository,
    next: MutableState<String>,
    current: MutableState<String>,
    withCode: MutableState<Boolean>,
    code: MutableState<String>,
    codeSentTo: MutableState<String?>
): String {
    // Either the current password or the emailed/sent code is passed, never both
    repository.changePassword(
        next.value,
        if (withCode.value) null else current.value,
        if (withCode.value) code.value else null
    )
    // These resets run only if the repository call returns normally.
    current.value = ""
    code.value = ""
    next.value = ""
    codeSentTo.value = null
    return "رمز عبور تغییر کرد"
}
