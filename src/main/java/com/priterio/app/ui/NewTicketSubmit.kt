/*
 * Sends a new support ticket built from the form's state holders to the repository and passes the
 * created ticket's id to onCreated. Any exception is turned into a user-facing message in
 * errorState instead of propagating. This function only clears busyState, and it does so on
 * success and on failure alike; it never sets it.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState

import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.TicketBody
import com.priterio.app.data.userMessage

/** ارسال تیکت جدید؛ شناسهٔ تیکت ساخته‌شده به onCreated داده می‌شود و در خطا پیام می‌دهد. */
internal suspend fun newTicketSubmit(
    repo: PriterioRepository,
    linked: Boolean,
    orderId: String,
    auctionId: String,
    onCreated: (String) -> Unit,
    subjectState: MutableState<String>,
    bodyState: MutableState<String>,
    categoryState: MutableState<String>,
    attachmentState: MutableState<String>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    try {
        // Subject and body are trimmed. A linked ticket always gets category "order", ignoring the
        // chosen category. A blank orderId or auctionId, for example "  ", is sent as null.
        val ticket =
                repo.createTicket(
                        TicketBody(
                                subject = subjectState.value.trim(),
                                body = bodyState.value.trim(),
                                category =
                                        if (linked) "order" else categoryState.value,
                                attachmentUrl = attachmentState.value,
                                orderId = orderId.ifBlank { null },
                                auctionId = auctionId.ifBlank { null },
                        ),
                )
        onCreated(ticket.id)
    } catch (e: Exception) {
        errorState.value = e.userMessage("ثبت تیکت ناموفق بود")
    } finally {
        busyState.value = false
    }
}
