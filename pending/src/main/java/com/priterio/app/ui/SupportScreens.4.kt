package com.priterio.app.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzButton
import com.priterio.designsystem.component.MzConfirmDialog
import com.priterio.designsystem.component.MzTextField
import com.priterio.designsystem.component.MzTextFieldKind

@Composable
fun SupportScreen(onBack: () -> Unit, onOpenTicket: (String) -> Unit, onNew: () -> Unit) {
    val repository = localRepository.current
    val tickets = resource("tickets") { repository.tickets() }
    val colors = LocalPriterioColors.current
    Column(Modifier.fillMaxSize().background(paper)) {
        WireTop("پشتیبانی", onBack)
        // The weight gives this list all the remaining height, which keeps the new-ticket button
        // pinned at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            // بنر تماس تلفنی
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(pinkSoft)
                    .clickable { }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("📞", fontSize = 18.sp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("تماس فوری", fontWeight = FontWeight.Bold, color = blush)
                    Text("۰۹۰۰۰۰۰۰۰۰۰  •  ساعت ۹ تا ۲۳", color = ink2, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(14.dp))
            if (tickets.loading) {
                LoadingBox()
            } else {
                val list = tickets.get()
                // An empty list shows the hint and the loop below draws nothing.
                if (list.isEmpty()) EmptyText("تیکتی ثبت نکرده‌اید")
                for (t in list) {
                    Row(
                        Modifier.fillMaxWidth().padding(bottom = 8.dp).clip(RoundedCornerShape(12.dp))
                            .background(Color.White).border(1.dp, cardLine, RoundedCornerShape(12.dp))
                            .clickable { onOpenTicket(t.id) }.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(t.subject, fontWeight = FontWeight.Bold)
                            val status = ticketStatusLabel(t.status)
                            Text("$status  •  ${shortDate(t.createdAt)}", color = muted, fontSize = 12.sp)
                        }
                        // وضعیت با رنگ معنادار؛ «باز» رنگ برند نمی‌گیرد.
                        val badgeColor = when (t.status) {
                            "answered" -> colors.success
                            "closed" -> colors.muted
                            else -> colors.error
                        }
                        // The marker is an empty text when there is nothing unread, so the status
                        // label keeps its place at the end of the row.
                        Text(if (t.hasUnreadForUser) "● " else "", color = pink, fontSize = 16.sp)
                        Text("${ticketStatusLabel(t.status)} ›", color = badgeColor, fontSize = 12.sp)
                    }
                }
            }
        }
        Column(Modifier.fillMaxWidth().padding(20.dp)) {
            MzButton("ثبت تیکت جدید", onClick = onNew)
        }
    }
}

@Composable
fun TicketScreen(id: String, onBack: () -> Unit) {
    val repository = localRepository.current
    val model = resource("ticket-$id") { it.ticket(id) }
    // Keyed on the id, so the effect is disposed and started again whenever another ticket is
    // shown, and disposed when the screen leaves composition.
    DisposableEffect(id) { ticketEffect(repository, id, model) }
    // The draft reply and its uploaded attachment use rememberSaveable and survive recreation,
    // while the upload flag, picker error and close dialog use remember and reset.
    val reply = rememberSaveable { mutableStateOf("") }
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
            // A failed pick or upload must clear the uploading flag, or the send button would stay
            // disabled.
            setUploading(uploading, false)
            setPickerError(pickerError, it)
        },
    )
    // Null while the first load runs or after it fails, so every use below checks for null.
    val ticket = model.state.value
    if (isConfirmClose(confirmClose)) {
        // Shown only while the flag is set; cancelling clears the flag and hides the dialog.
        MzConfirmDialog(
            "بستن تیکت",
            "اگر مشکل حل شده، تیکت را ببندید. برای مشکل جدید باید تیکت تازه ثبت کنید.",
            "بستن",
            { closeTicket(model, confirmClose, id) },
            { setConfirmClose(confirmClose, false) },
        )
    }
    Column(Modifier.fillMaxSize().background(paper)) {
        WireTop(ticket?.subject ?: "تیکت", onBack) {
            // A closed ticket hides the close action here and the whole reply bar further down.
            if (ticket != null && ticket.status != "closed") {
                Text(
                    "بستن",
                    Modifier.clickable { setConfirmClose(confirmClose, true) },
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // The weight keeps the reply bar pinned at the bottom while the messages scroll.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            if (ticket == null) {
                if (model.state.loading) {
                    LoadingBox()
                } else {
                    // A missing ticket that is no longer loading shows the load error, or the
                    // fallback text if there is none.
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
                        // Bubble width is capped at 300dp so long messages wrap.
                        Column(
                            Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(14.dp))
                                .background(if (message.fromAdmin) successBg else Color.White)
                                .border(1.dp, cardLine, RoundedCornerShape(14.dp)).padding(12.dp),
                        ) {
                            val sender = if (message.fromAdmin) "پشتیبانی" else "شما"
                            Text(
                                "$sender • ${shortDate(message.createdAt)} ${clockTime(message.createdAt)}",
                                color = LocalPriterioColors.current.muted,
                                fontSize = 11.sp,
                            )
                            Text(message.body, Modifier.padding(top = 4.dp))
                            message.attachmentUrl?.let { url ->
                                Spacer(Modifier.height(6.dp))
                                RemoteImage(url, "پیوست", Modifier.size(180.dp).clip(RoundedCornerShape(10.dp)))
                            }
                        }
                    }
                }
                // Load and picker errors appear under the messages even when a ticket is already
                // shown.
                model.state.error?.let { ErrorText(it) }
                pickerErrorText(pickerError)?.let { ErrorText(it) }
            }
        }
        if (ticket != null && ticket.status != "closed") {
            // The nav-bar padding keeps the reply field clear of the system navigation bar.
            Column(
                Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            ) {
                // Input is cut to its first 4000 characters on every change, so pasted text longer
                // than that is truncated rather than rejected.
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
                MzButton(
                    "ارسال",
                    enabled = replyText(reply).isNotBlank() && !isUploading(uploading) && !model.state.loading,
                    onClick = { sendReply(model, reply, attachment, id) },
                )
            }
        }
    }
}

// section: ticket reply/image picker state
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

// section: ticket status text

fun ticketStatusLabel(status: String): String = when (status) {
    "open" -> "باز"
    "answered" -> "پاسخ داده شده"
    "closed" -> "بسته"
    else -> status
}
