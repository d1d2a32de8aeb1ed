package com.priterio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.ProductRequest
import com.priterio.app.data.TicketRoom

// Opens the ticket's live room while the screen is shown; every room event reloads the ticket.
private fun createTicketRoomEffect(
    repository: PriterioRepository,
    id: String,
    model: ResourceViewModel,
    it: DisposableEffectScope
): DisposableEffectResult {
    // The access token is read once, here; the room keeps that value for its lifetime.
    val room = TicketRoom(repository.accessToken(), id) { model.refresh() }
    room.start()
    // Refresh once the room has started, so a change that landed before it connected is still
    // picked up. This is skipped while nothing has loaded yet.
    if (model.state.value != null) model.refresh()
    // Stopping the room on dispose ends the reloads once the screen is gone.
    return it.onDispose { room.stop() }
}

private fun readTicketString(state: MutableState<String>): String = state.value

private fun readTicketDraftString(state: MutableState<String>): String = state.value

private fun readTicketFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setTicketFlag(value: Boolean, state: MutableState<Boolean>) { state.value = value }

private fun readTicketNote(state: MutableState<String>): String = state.value

private fun readTicketOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setTicketOpen(value: Boolean, state: MutableState<Boolean>) { state.value = value }

private fun ticketSubmitHandler(model: ResourceViewModel, resolved: MutableState<Boolean>, id: String) {
    // The resolve prompt closes before the action is sent, so it is closed whatever the action's
    // outcome.
    setTicketOpen(false, resolved)
    model.act(false, ticketSubmitAction(id))
}

/**
 * A product request may be edited only while its status is still "pending".
 */
fun isRequestEditable(request: ProductRequest): Boolean = request.status == "pending"

/**
 * The form a request sheet starts from: a blank draft to create with, or the request's own
 * values to edit. For an edit, the draft only reports whether an image is attached.
 */
fun productRequestDraft(request: ProductRequest?): ProductRequestDraft =
    if (request == null) ProductRequestDraft("", "", "", "", false)
    else ProductRequestDraft(
        title = request.title,
        description = request.description,
        link = request.link,
        budget = request.budget?.let { formatMoneyInput(it.toLong()) } ?: "",
        hasImage = request.imageUrl != null,
    )

/**
 * The image to send with a request: the picked one, or an empty string when an existing
 * request's image is not kept, otherwise null.
 */
fun productRequestImage(request: ProductRequest?, picked: String?, keepsImage: Boolean): String? =
    picked ?: if (request != null && !keepsImage && request.imageUrl != null) "" else null

private fun ticketFullHandler(model: ResourceViewModel, message: MutableState<String>, image: MutableState<String>, id: String) {
    // The draft text and image are read at submit time; the states are passed along too.
    val messageValue = readTicketString(message)
    val imageValue = readTicketDraftString(image)
    model.act(false, ticketFullAction(id, messageValue, imageValue, message, image))
}
