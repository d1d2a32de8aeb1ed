/*
 * Saves a product request from form state. A null request creates a new one, and otherwise the
 * existing request is updated by its id with the same body. Any exception, including one thrown
 * while the body is built, becomes a message in errorState, and busyState is cleared either way.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.ProductRequest
import com.priterio.app.data.ProductRequestBody
import com.priterio.app.data.userMessage

/** ساخت یا ویرایش یک درخواست محصول؛ در خطا پیام می‌دهد. */
internal suspend fun productRequestSave(
    request: ProductRequest?,
    repo: PriterioRepository,
    onSaved: () -> Unit,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    linkState: MutableState<String>,
    imageState: MutableState<String?>,
    keepsImageState: MutableState<Boolean>,
    budgetState: MutableState<TextFieldValue>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // Only the title is kept when empty after trimming, while a blank description or link
        // becomes null. productRequestImage decides the image from the existing request and the
        // keep flag, and moneyFromInput parses the budget text.
        val body =
                ProductRequestBody(
                        title = titleState.value.trim(),
                        description = descriptionState.value.trim().ifBlank { null },
                        link = linkState.value.trim().ifBlank { null },
                        image = productRequestImage(request, imageState.value, keepsImageState.value),
                        budget = moneyFromInput(budgetState.value.text),
                )
        if (request == null) {
            repo.createProductRequest(body)
        } else {
            repo.updateProductRequest(request.id, body)
        }
        // This is reached only if the create or update call returned without throwing.
        onSaved()
    } catch (e: Exception) {
        errorState.value = e.userMessage("ثبت درخواست ناموفق بود")
    } finally {
        busyState.value = false
    }
}
