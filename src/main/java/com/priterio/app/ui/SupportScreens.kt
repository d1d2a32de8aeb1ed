/*
 * Builds the support screens: a ticket list, a form for opening a ticket, a single ticket's thread
 * with replies, and a list of product requests with a create/edit sheet. Ticket data comes from
 * resource models, and each ticket screen starts a TicketRoom whose events call refresh on its
 * model. Images are chosen with the system photo picker and uploaded right away. The picker
 * callback receives null when the upload starts and the uploaded key when it ends, and each screen
 * turns this into an "uploading" flag that blocks submitting. Form values live in MutableState
 * objects handed to small helpers and to submit coroutines, which read them when they run.
 */
package com.priterio.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.ProductRequest
import com.priterio.app.data.SupportTicket
import com.priterio.app.data.TicketRoom
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzBottomSheet
import com.priterio.designsystem.component.MzButton
import com.priterio.designsystem.component.MzButtonVariant
import com.priterio.designsystem.component.MzConfirmDialog
import com.priterio.designsystem.component.MzTextField
import com.priterio.designsystem.component.MzTextFieldKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Tickets ────────────────────────────────────────────────────────────────

@Composable fun TicketsScreen(onBack: () -> Unit, onTicket: (String) -> Unit, onNewTicket: () -> Unit, onFaq: () -> Unit) {
    val repository = LocalRepository.current
    val model = resource("tickets") { it.tickets() }
    // The room refreshes the ticket list whenever the user's tickets change; an already
    // loaded list is refreshed again when the screen is entered.
    DisposableEffect(Unit) {
        // The room is keyed by "mine" instead of a ticket id, and its callback refreshes this list
        // model. The effect's key is Unit, so the room is created once per entry into the
        // composition and is handed to TicketsRoomDisposable when the screen leaves.
        val room = TicketRoom(repository.accessToken(), "mine") { model.refresh() }
        room.start()
        if (model.state.value != null) model.refresh()
        TicketsRoomDisposable(room)
    }
    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop("پشتیبانی", onBack)
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        ) {
            SoftCard(Modifier.clickable(onClick = onFaq)) {
                Text("سؤال متداول / تماس با پشتیبانی", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "اگر ثبت درخواست بازگشت وجه با خطا مواجه شدید، چت پشتیبانی باز می‌شود و می‌توانید پیام‌های درون اپلیکیشن را بررسی کنید.",
                    fontSize = 12.sp,
                    color = LocalPriterioColors.current.muted,
                )
            }
            Spacer(Modifier.height(12.dp))
            Text("تیکت‌های شما", fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(bottom = 8.dp))
            // A missing list counts as empty, so the branches below can check isEmpty without a
            // null check.
            val items = model.state.value ?: emptyList()
            // Branch order matters. The spinner shows only before the first load, and an error
            // shows only when there is nothing to list. For example, if a refresh fails while 3
            // tickets are loaded, the 3 rows stay on screen and the error text is not shown.
            when {
                model.state.loading && model.state.value == null -> LoadingBox()
                model.state.error != null && items.isEmpty() -> ErrorText(model.state.error.orEmpty())
                items.isEmpty() -> Muted("هنوز تیکتی ثبت نکرده‌اید.")
                else -> for (ticket in items) TicketRow(ticket) { onTicket(ticket.id) }
            }
        }
        // This column sits outside the weighted scrolling column, so the new-ticket button stays
        // fixed under the list however long it gets.
        Column(Modifier.padding(20.dp)) {
            Primary("تیکت جدید", onClick = onNewTicket)
        }
    }
}

// Draws one support ticket as a soft card with its subject, category and date,
// and a status pill, and reports taps through the given callback.
@Composable
private fun TicketRow(t: SupportTicket, onClick: () -> Unit) {
    SoftCard(Modifier.padding(bottom = 8.dp).clickable { onClick() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(t.subject, fontWeight = FontWeight.ExtraBold)
                // Category label falls back to the raw category key when it is not listed.
                Text(
                    "${ticketCategories.firstOrNull { it.first == t.category }?.second ?: t.category} • ${shortDate(t.lastMessageAt)}",
                    fontSize = 12.sp,
                    color = LocalPriterioColors.current.muted
                )
            }
            // The colours follow the same three-way split as ticketStatusLabel: "answered" and
            // "closed" have their own colours, and any other status, including one the app does
            // not know, gets the warning colours and the "waiting" label.
            val (bg, fg) = when (t.status) {
                "answered" -> SuccessBg to SuccessInk
                "closed" -> Color(0xFFF3F4F6) to Ink
                else -> WarnBg to WarnInk
            }
            Pill(ticketStatusLabel(t.status), bg, fg)
        }
    }
}

// ── Create ticket ──────────────────────────────────────────────────────────

/**
 * Form for opening a new support ticket. When both [orderId] and [auctionId] are given,
 * the ticket is tied to that order and the subject is prefilled from the order's first item.
 */
@Composable
fun NewTicketScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    orderId: String = "",
    auctionId: String = ""
) {
    val repo = LocalRepository.current
    val scope = rememberCoroutineScope()
    // Both ids must be non-blank. With only one of them the screen falls back to a general ticket,
    // with the category chips shown.
    val isOrder = orderId.isNotBlank() && auctionId.isNotBlank()
    val subjectState = rememberSaveable { mutableStateOf("") }
    // Subject and description use rememberSaveable, so typed text survives recreation; the error
    // and submitting flags below use plain remember and reset.
    var subject by subjectState
    val descriptionState = rememberSaveable { mutableStateOf("") }
    var description by descriptionState
    // Category is chosen only for general tickets; order tickets are always sent as "order".
    val categoryState = rememberSaveable { mutableStateOf(if (isOrder) "order" else "general") }
    val category by categoryState
    // The uploaded image's key; empty while nothing is attached.
    val attachmentState = rememberSaveable { mutableStateOf("") }
    var attachment by attachmentState
    // True while the picked image uploads. Kept in plain remember, so it resets to false when the
    // screen is recreated, while the saved attachment survives.
    val uploadingState = remember { mutableStateOf(false) }
    // Holds a picker or submit error; null hides the error text.
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val submittingState = remember { mutableStateOf(false) }
    // A null data URL marks the start of an upload and a non-null one its end, which also clears
    // the flag. Any failure clears the flag and shows its message.
    val picker = rememberImagePicker(
        { dataUrl ->
            setNewTicketUploading(uploadingState, dataUrl == null)
            if (dataUrl != null) attachment = dataUrl
        },
        { message ->
            setNewTicketUploading(uploadingState, false)
            setNewTicketError(errorState, message)
        }
    )

    // Keyed on orderId, so the prefill runs again only if a different order is passed in.
    LaunchedEffect(orderId) {
        // A subject that is already there, whether restored or typed, is never overwritten, and
        // general tickets skip the fetch.
        if (!isOrder || subject.isNotBlank()) return@LaunchedEffect
        // A failed order fetch, or an order with no items, gives an empty title, and
        // orderTicketSubject then falls back to its generic word.
        val title = runCatching { repo.order(orderId).items.firstOrNull()?.title.orEmpty() }.getOrDefault("")
        // Checked again after the suspending fetch, because the user may have typed a subject
        // while the order was loading.
        if (subject.isBlank()) subject = orderTicketSubject(title)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Paper)
            .verticalScroll(rememberScrollState())
    ) {
        WireTop("تیکت جدید", onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            if (isOrder) {
                Text("این تیکت برای همین سفارش و مزایده ثبت می‌شود.", color = LocalPriterioColors.current.muted, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
            } else {
                Text("موضوع", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                // Each category is a pill-shaped chip, and the one equal to the current category
                // is drawn filled. Tapping a chip only replaces the saved category value.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ticketCategories.forEach { (value, label) ->
                        val active = value == category
                        Text(
                            label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(if (active) MaterialTheme.colorScheme.primary else Color.White)
                                .border(1.dp, if (active) MaterialTheme.colorScheme.primary else line, RoundedCornerShape(999.dp))
                                .clickable { selectNewTicketCategory(value, categoryState) }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (active) Color.White else Ink,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            // The 120-character cap matches the one applied by orderTicketSubject, so a prefilled
            // subject never goes over what the field accepts.
            MzTextField(
                subject, { subject = it.take(120) }, "عنوان"
            )
            Spacer(Modifier.height(10.dp))
            // Input beyond 4000 characters is silently cut off instead of rejected.
            MzTextField(
                description, { description = it.take(4000) }, "شرح مشکل", kind = MzTextFieldKind.Area
            )
            Spacer(Modifier.height(10.dp))
            // An empty string is the "nothing attached" value here, so removing simply writes it
            // back.
            AttachmentRow(
                attachment.isNotEmpty(),
                isNewTicketUploading(uploadingState),
                picker,
                { attachment = "" }
            )
            error?.let { ErrorText(it) }
            Spacer(Modifier.height(16.dp))
            // Lengths are checked on trimmed text, and the trimmed subject and description are
            // sent. For example, "  ab " has 5 characters but trims to 2, so the button stays
            // disabled.
            Primary(
                "ثبت تیکت",
                newTicketSubject(subjectState).trim().length >= 3 && newTicketDescription(descriptionState).trim().length >= 5 &&
                    !isNewTicketSubmitting(submittingState) && !isNewTicketUploading(uploadingState)
            ) {
                // The submit handler clears the flag again after both success and failure, so the
                // button becomes enabled again if the inputs are still valid.
                launchNewTicketSubmit(
                    scope, submittingState, errorState, repo, isOrder, orderId, auctionId, onCreated,
                    subjectState, descriptionState, categoryState, attachmentState,
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * These helpers read or write the state object passed to them. A caller holding the object, such
 * as the submit coroutine, gets the value current at the moment of the call and not one captured
 * when the lambda was made.
 */
internal fun newTicketSubject(state: MutableState<String>): String {
    return state.value
}

internal fun newTicketDescription(state: MutableState<String>): String {
    return state.value
}

internal fun newTicketCategory(state: MutableState<String>): String {
    return state.value
}

private fun setNewTicketCategory(state: MutableState<String>, category: String) {
    state.value = category
}

internal fun newTicketAttachment(state: MutableState<String>): String {
    return state.value
}

private fun isNewTicketUploading(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setNewTicketUploading(state: MutableState<Boolean>, uploading: Boolean) {
    state.value = uploading
}

private fun newTicketError(state: MutableState<String?>): String? {
    return state.value
}

private fun setNewTicketError(state: MutableState<String?>, message: String?) {
    state.value = message
}

private fun isNewTicketSubmitting(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setNewTicketSubmitting(state: MutableState<Boolean>, submitting: Boolean) {
    state.value = submitting
}

private fun selectNewTicketCategory(category: String, state: MutableState<String>) {
    setNewTicketCategory(state, category)
}

private fun launchNewTicketSubmit(
    scope: CoroutineScope,
    submittingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    repository: PriterioRepository,
    linked: Boolean,
    orderId: String,
    auctionId: String,
    onCreated: (String) -> Unit,
    subjectState: MutableState<String>,
    descriptionState: MutableState<String>,
    categoryState: MutableState<String>,
    attachmentState: MutableState<String>
) {
    // Both changes happen before the coroutine starts. The next recomposition then disables the
    // button and hides any earlier error while the request runs.
    setNewTicketSubmitting(submittingState, true)
    setNewTicketError(errorState, null)
    // The state objects are passed instead of their values, so the submit code reads the subject,
    // description, category and attachment as they are when it runs.
    scope.launch { newTicketSubmit(repository, linked, orderId, auctionId, onCreated, subjectState, descriptionState, categoryState, attachmentState, errorState, submittingState) }
}

/**
 * Shows the attachment state with a "choose" action (disabled while uploading)
 * or, once an image is attached, a "remove" action.
 */
@Composable
private fun AttachmentRow(isAttached: Boolean, isUploading: Boolean, onOpenPicker: () -> Unit, onRemove: () -> Unit) {
    // Uploading takes priority over attached, so the progress text shows even while a previous
    // image is still marked as attached.
    val hint =
        when {
            isUploading -> "در حال بارگذاری تصویر..."
            isAttached -> "تصویر پیوست شد"
            else -> "پیوست تصویر (اختیاری)"
        }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = hint,
            modifier = Modifier.weight(1f),
            color = if (isAttached) SuccessInk else LocalPriterioColors.current.muted,
            fontWeight = FontWeight.Bold,
        )
        if (isAttached) {
            Text(
                text = "حذف",
                modifier = Modifier
                    .clickable(enabled = true, onClick = onRemove)
                    .padding(8.dp),
                color = MaterialTheme.colorScheme.error,
                fontWeight = FontWeight.Bold,
            )
        } else {
            // The choose action stays visible during an upload but ignores taps until the upload
            // ends, which prevents a second upload from starting alongside the first.
            Text(
                text = "انتخاب",
                modifier = Modifier
                    .clickable(enabled = !isUploading, onClick = onOpenPicker)
                    .padding(8.dp),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// ── Ticket thread ──────────────────────────────────────────────────────────

@Composable
fun TicketScreen(id: String, onBack: () -> Unit) {
    val repository = LocalRepository.current
    // The model key includes the id, so each ticket has its own loaded state.
    val model = resource("ticket-$id") { it.ticket(id) }
    // Keyed on id: if the screen is reused for another ticket, the old room is disposed and a new
    // one starts for the new id.
    DisposableEffect(id) { createTicketRoomEffect(repository, id, model, this) }
    val reply = rememberSaveable { mutableStateOf("") }
    // Here null means no attachment, unlike the new-ticket form, which uses an empty string.
    val attachment = rememberSaveable { mutableStateOf<String?>(null) }
    val uploading = remember { mutableStateOf(false) }
    val pickerError = remember { mutableStateOf<String?>(null) }
    val confirmClose = remember { mutableStateOf(false) }
    // A null url means the upload has started; a non-null url means it finished.
    val pickImage = rememberImagePicker(
        { url ->
            setUploading(uploading, url == null)
            if (url != null) setAttachment(attachment, url)
        },
        {
            setUploading(uploading, false)
            setPickerError(pickerError, it)
        },
    )
    val ticket = model.state.value
    // Confirming closes the dialog and then asks the model to close the ticket; cancelling only
    // hides the dialog.
    if (isConfirmClose(confirmClose)) {
        MzConfirmDialog(
            "بستن تیکت",
            "اگر مشکل حل شده، تیکت را ببندید. برای مشکل جدید باید تیکت تازه ثبت کنید.",
            "بستن",
            { confirmCloseTicket(model, confirmClose, id) },
            { setConfirmClose(confirmClose, false) },
        )
    }
    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop(ticket?.subject ?: "تیکت", onBack) {
            // The close action appears only once the ticket has loaded and while it is not yet
            // closed.
            if (ticket != null && ticket.status != "closed") {
                Text(
                    "بستن",
                    Modifier.clickable { setConfirmClose(confirmClose, true) },
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            // With no ticket loaded, a load in progress shows the spinner; otherwise the model's
            // error shows, or a fixed not-found text when there is no error.
            if (ticket == null) {
                if (model.state.loading) {
                    LoadingBox()
                } else {
                    ErrorText(model.state.error ?: "تیکت پیدا نشد")
                }
            } else {
                Muted(ticketStatusLabel(ticket.status))
                Spacer(Modifier.height(8.dp))
                for (message in ticket.messages) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        horizontalArrangement = if (message.fromAdmin) Arrangement.End else Arrangement.Start,
                    ) {
                        Column(
                            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                                .background(if (message.fromAdmin) SuccessBg else Color.White)
                                .border(1.dp, cardLine, RoundedCornerShape(14.dp)).padding(12.dp),
                        ) {
                            val sender = if (message.fromAdmin) "پشتیبانی" else "شما"
                            Text(
                                "$sender • ${shortDate(message.createdAt)} ${clockTime(message.createdAt)}",
                                color = LocalPriterioColors.current.muted,
                                fontSize = 11.sp,
                            )
                            Text(message.body, Modifier.padding(top = 4.dp))
                            // An image is drawn only for messages that carry an attachment URL, at
                            // a fixed 180dp square.
                            message.attachmentUrl?.let { url ->
                                Spacer(Modifier.height(6.dp))
                                RemoteImage(url, "پیوست", Modifier.size(180.dp).clip(RoundedCornerShape(10.dp)))
                            }
                        }
                    }
                }
                // Errors that happen after the ticket has loaded, such as a failed reply or a
                // failed upload, appear below the thread without hiding it.
                model.state.error?.let { ErrorText(it) }
                pickerErrorText(pickerError)?.let { ErrorText(it) }
            }
        }
        // A closed ticket shows no reply box, so closing also stops further replies from this
        // screen.
        if (ticket != null && ticket.status != "closed") {
            Column(
                Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            ) {
                MzTextField(
                    replyText(reply),
                    { setReplyText(reply, it.take(4000)) },
                    "پاسخ شما",
                    kind = MzTextFieldKind.Area,
                )
                AttachmentRow(
                    attachmentOf(attachment) != null,
                    isUploading(uploading),
                    pickImage,
                    { setAttachment(attachment, null) },
                )
                // An attachment alone cannot be sent; the text must be non-blank. The button is
                // also off during an upload and while the model is loading, which covers a reply
                // already in progress.
                MzButton(
                    "ارسال",
                    enabled = replyText(reply).isNotBlank() && !isUploading(uploading) && !model.state.loading,
                    onClick = { sendTicketReply(model, reply, attachment, id) },
                )
            }
        }
    }
}

// Reads and writes of the ticket thread's reply, attachment, upload and dialog state.
private fun replyText(state: MutableState<String>): String = state.value

private fun setReplyText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun attachmentOf(state: MutableState<String?>): String? = state.value

private fun setAttachment(state: MutableState<String?>, s: String?) {
    state.value = s
}

private fun isUploading(state: MutableState<Boolean>): Boolean = state.value

private fun setUploading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmClose(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmClose(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun pickerErrorText(state: MutableState<String?>): String? = state.value

private fun setPickerError(state: MutableState<String?>, message: String?) {
    state.value = message
}

// Ticket status text, categories, order-ticket helpers and image upload.

val ticketCategories = listOf(
    "general" to "عمومی",
    "payment" to "پرداخت",
    "auction" to "مزایده",
    "order" to "سفارش",
    "account" to "حساب کاربری",
)

/**
 * Any status other than "answered" or "closed" reads as waiting for an answer.
 */
fun ticketStatusLabel(status: String): String =
    if (status == "answered") "پاسخ داده شده" else if (status == "closed") "بسته" else "منتظر پاسخ"

/**
 * 5 × 1024 × 1024 = 5,242,880 bytes, the largest picked file that uploadPicked accepts.
 */
private const val MaxAttachmentBytes = 5 * 1024 * 1024

/**
 * The trimmed title goes inside guillemets after a fixed prefix, and a blank title is replaced by
 * a generic word. The whole string, prefix included, is cut to 120 characters, so a long title
 * such as one with 200 characters loses its end and its closing quote.
 */
fun orderTicketSubject(title: String): String {
    val clean = title.trim().ifBlank { "سفارش" }
    return "پیگیری «$clean»".take(120)
}

/**
 * Finds the first ticket for the order that is not closed, so a user can be sent to an open thread
 * instead of opening a duplicate. It returns null when every matching ticket is closed or none
 * exists.
 */
fun openOrderTicketId(tickets: List<SupportTicket>, orderId: String): String? =
    tickets.firstOrNull { it.orderId == orderId && it.status != "closed" }?.id

suspend fun com.priterio.app.data.PriterioRepository.uploadPicked(context: Context, uri: Uri): String {
    // The whole file is read into memory on the IO dispatcher. A null stream from the resolver
    // ends in error(), which throws IllegalStateException with the message shown to the user.
    val data = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } ?: error("فایل خوانده نشد")
    // The size is checked only after the whole file has been read, so a large file is loaded in
    // full before it is rejected.
    if (data.size > MaxAttachmentBytes) error("حجم تصویر باید کمتر از ۵ مگابایت باشد")
    // The type reported by the resolver is used when present, otherwise JPEG is assumed.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    // The file name's extension is the part of the type after the slash. For example, "image/png"
    // gives "attachment.png", and a type with no slash gives "attachment.jpg".
    val uploaded = uploadAttachment(data, mime, "attachment." + mime.substringAfter('/', "jpg"))
    return uploaded.key
}

@Composable
private fun rememberImagePicker(
    onPicked: (String?) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val repository = LocalRepository.current
    val scope = rememberCoroutineScope()
    // A null uri means the user closed the picker without choosing, and then nothing happens, so
    // the uploading flag is never set.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Null tells the caller that an upload has started; the uploaded file's key follows
            // through the same callback, or a failure's message through onError.
            onPicked(null)
            // The upload runs in the composable's coroutine scope, so it is cancelled if the
            // screen leaves the composition before it finishes.
            scope.launch { uploadPickedImage(repository, context, uri, onPicked, onError) }
        }
    }
    // The returned lambda opens the system picker limited to images. Callers use it as the choose
    // action of AttachmentRow.
    return { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}

// Opens the ticket's live room while the screen is shown; every room event reloads the ticket.
private fun createTicketRoomEffect(
    repository: PriterioRepository,
    id: String,
    model: ResourceViewModel<SupportTicket>,
    @Suppress("UNUSED_PARAMETER") effectScope: DisposableEffectScope
): DisposableEffectResult {
    // The same steps as the ticket list's effect, but the room is keyed by this ticket's id.
    val room = TicketRoom(repository.accessToken(), id) { model.refresh() }
    room.start()
    if (model.state.value != null) model.refresh()
    return TicketRoomDisposable(room)
}

/**
 * Plain reads and writes of the given state objects, used by the thread's reply and close actions.
 */
private fun readTicketString(state: MutableState<String>): String = state.value

private fun readTicketDraftString(state: MutableState<String?>): String? = state.value

private fun readTicketFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setTicketFlag(value: Boolean, state: MutableState<Boolean>) { state.value = value }

private fun readTicketNote(state: MutableState<String>): String = state.value

private fun isCloseDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setCloseDialogOpen(value: Boolean, state: MutableState<Boolean>) { state.value = value }

private fun confirmCloseTicket(model: ResourceViewModel<SupportTicket>, confirmClose: MutableState<Boolean>, id: String) {
    // The dialog closes before the request starts, so it does not stay on screen while the ticket
    // closes.
    setCloseDialogOpen(false, confirmClose)
    model.act(false) { closeTicketAndReport(it, id) }
}

/**
 * A product request may be edited only while its status is still "pending".
 */
fun isRequestEditable(request: ProductRequest): Boolean = request.status == "pending"

/**
 * The form a request sheet starts from: a blank draft to create with, or the request's own
 * values to edit. For an edit, the draft only reports whether an image is attached, and the budget
 * is plain digits, which the money field groups as it shows them.
 */
fun productRequestDraft(request: ProductRequest?): ProductRequestDraft =
    if (request == null) ProductRequestDraft("", "", "", "", false)
    else ProductRequestDraft(
        title = request.title,
        description = request.description,
        link = request.link,
        budget = request.budget?.let { it.toLong().toString() } ?: "",
        hasImage = request.imageUrl != null,
    )

/**
 * The image to send with a request: the picked one, or an empty string when an existing
 * request's image is not kept, otherwise null.
 */
fun productRequestImage(request: ProductRequest?, picked: String?, keepsImage: Boolean): String? =
    picked ?: if (request != null && !keepsImage && request.imageUrl != null) "" else null

private fun sendTicketReply(model: ResourceViewModel<SupportTicket>, message: MutableState<String>, image: MutableState<String?>, id: String) {
    // Both values are read before the action starts, so the reply sends what was in the box at the
    // moment of the tap.
    val messageValue = readTicketString(message)
    val imageValue = readTicketDraftString(image)
    // The reply reports no message of its own; the room's event brings the new message in.
    model.act(false) { replyToTicket(it, id, messageValue, imageValue, message, image).orEmpty() }
}

// ── Product requests ───────────────────────────────────────────────────────

// Lists the user's product requests; a sheet opens for a new request or for
// editing one that is still editable.
@Composable
fun ProductRequestsScreen(onBack: () -> Unit) {
    val model = resource("product-requests") { repository -> repository.productRequests() }
    // Creating and editing use separate state, so both sheets could be requested independently;
    // each one's save closes only itself and reloads the list.
    var showSheet by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ProductRequest?>(null) }

    if (showSheet) {
        ProductRequestSheet(
            request = null,
            onDismiss = { showSheet = false },
            onSaved = {
                showSheet = false
                model.reload()
            },
        )
    }

    editing?.let { request ->
        key(request.id) {
            ProductRequestSheet(
                request = request,
                onDismiss = { editing = null },
                onSaved = {
                    editing = null
                    model.reload()
                },
            )
        }
    }

    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop("درخواست مزایدو", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            Muted("کالایی که دوست دارید در مزایده ببینید را پیشنهاد دهید. نتیجه بررسی با اعلان به شما خبر داده می‌شود.")
            Spacer(Modifier.height(12.dp))
            val requests = model.state.value.orEmpty()
            // There is no error branch here: a failed first load shows the empty-list text, with
            // the error added after the list.
            when {
                model.state.loading && model.state.value == null -> LoadingBox()
                requests.isEmpty() -> Muted("هنوز درخواستی ثبت نکرده‌اید.")
                else -> requests.forEach { request ->
                    SoftCard(Modifier.padding(bottom = 8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (request.imageUrl != null) {
                                RemoteImage(request.imageUrl, request.title, Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
                                Spacer(Modifier.size(10.dp))
                            }
                            Column(Modifier.weight(1f)) {
                                Text(request.title, fontWeight = FontWeight.ExtraBold)
                                Text(shortDate(request.createdAt), color = LocalPriterioColors.current.muted, fontSize = 12.sp)
                            }
                            // Accepted and rejected have their own label and colours; every other
                            // status shows as "under review".
                            val (label, bg, ink) = when (request.status) {
                                "accepted" -> Triple("پذیرفته شد", SuccessBg, SuccessInk)
                                "rejected" -> Triple("رد شد", Color(0xFFFDE8E8), MaterialTheme.colorScheme.error)
                                else -> Triple("در حال بررسی", WarnBg, WarnInk)
                            }
                            Pill(label, bg, ink)
                        }
                        // The admin note is shown only when it holds more than whitespace.
                        if (request.adminNote.isNotBlank()) {
                            Text(request.adminNote, color = LocalPriterioColors.current.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                        }
                        if (isRequestEditable(request)) {
                            Text(
                                "ویرایش درخواست",
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.padding(top = 8.dp).clickable { editing = request },
                            )
                        }
                    }
                }
            }
            model.state.error?.let { ErrorText(it) }
        }
        Column(Modifier.padding(20.dp)) {
            Primary("درخواست جدید") { showSheet = true }
        }
    }
}

/**
 * New/edit product-request sheet: a null [request] creates a new one, otherwise the sheet edits
 * [request], prefilled from it.
 */
@Composable
private fun ProductRequestSheet(
    request: ProductRequest?,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    val repository = LocalRepository.current
    val scope = rememberCoroutineScope()
    val isEdit = request != null
    val title = if (request == null) "درخواست کالا" else "ویرایش درخواست"
    // The draft is built once per composition of the sheet. Changes to the request are picked up
    // only because the caller keys the sheet by request id.
    val draft = remember { productRequestDraft(request) }
    val titleState = remember { mutableStateOf(draft.title) }
    val description = remember { mutableStateOf(draft.description) }
    val link = remember { mutableStateOf(draft.link) }
    // The budget is kept as a TextFieldValue, which holds the cursor as well as the text, because
    // that is the type MzMoneyField reads and writes.
    val budget = remember { mutableStateOf(TextFieldValue(draft.budget)) }
    // Newly picked image; [keepsImage] tells whether the request's existing image is kept.
    val pickedImageState = remember { mutableStateOf<String?>(null) }
    var pickedImage by pickedImageState
    val keepsImageState = remember { mutableStateOf(draft.hasImage) }
    var keepsImage by keepsImageState
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val addImage = rememberImagePicker(
        onPicked = { picked ->
            // A null pick means the image is still uploading.
            uploading.value = picked == null
            if (picked != null) {
                // A new image replaces the existing one: keepsImage turns false, so
                // productRequestImage sends the new pick and not a removal.
                pickedImage = picked
                keepsImage = false
            }
        },
        onError = {
            uploading.value = false
            error.value = it
        },
    )

    MzBottomSheet(onDismiss, title) {
            MzTextField(
                value = titleState.value,
                onValueChange = { titleState.value = it.take(120) },
                label = "نام کالا",
            )
            Spacer(modifier = Modifier.height(10.dp))
            MzTextField(
                value = description.value,
                onValueChange = { description.value = it.take(2000) },
                label = "توضیحات (اختیاری)",
                kind = MzTextFieldKind.Area,
            )
            Spacer(modifier = Modifier.height(10.dp))
            MzTextField(
                value = link.value,
                onValueChange = { link.value = it.take(500) },
                label = "لینک کالا (اختیاری)",
                keyboardType = KeyboardType.Uri,
            )
            Spacer(modifier = Modifier.height(10.dp))
            MzMoneyField(
                value = budget.value,
                onValueChange = { budget.value = it },
                label = "بودجه تقریبی (اختیاری)",
            )
            // The row counts as attached whether the image is newly picked or kept from the
            // request being edited.
            val hasAttachment = pickedImage != null || keepsImage
            AttachmentRow(
                isAttached = hasAttachment,
                isUploading = uploading.value,
                onOpenPicker = addImage,
                onRemove = {
                    pickedImage = null
                    keepsImage = false
                },
            )
            error.value?.let { ErrorText(it) }
            Spacer(modifier = Modifier.height(12.dp))
            Primary(
                text = if (isEdit) "ذخیره تغییرات" else "ثبت درخواست",
                enabled = titleState.value.trim().length >= 2 && !saving.value && !uploading.value,
                onClick = {
                    saving.value = true
                    // On success the caller closes the sheet and reloads the list; on failure the
                    // sheet stays open with the entered values, so the user can retry. The save
                    // clears the flag either way.
                    scope.launch {
                        productRequestSave(
                            request, repository, onSaved, titleState, description, link,
                            pickedImageState, keepsImageState, budget, error, saving,
                        )
                    }
                },
            )
            // Cancel calls the same onDismiss as closing the sheet, so nothing entered is saved.
            MzButton(
                text = "انصراف",
                onClick = onDismiss,
                variant = MzButtonVariant.Ghost,
                modifier = Modifier.padding(top = 8.dp),
            )
    }
}
