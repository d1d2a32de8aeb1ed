/*
 * Sends the draft's text as a dispute on the order and calls onDone on success. On any other
 * failure it writes a user message into error.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage
import java.util.concurrent.CancellationException

internal suspend fun submitDispute(
    repository: PriterioRepository,
    orderId: String,
    draft: DisputeDraft,
    onDone: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) = try {
    repository.dispute(orderId, draft.text)
    // onDone is inside the try, so an exception it throws is also reported as a failed submission.
    onDone()
} catch (failure: CancellationException) {
    throw failure
} catch (failure: Exception) {
    error.value = failure.userMessage("ثبت گزارش ناموفق بود")
} finally {
    // busy is cleared on every outcome, cancellation included.
    busy.value = false
}
