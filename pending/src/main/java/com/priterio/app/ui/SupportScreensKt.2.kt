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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.designsystem.component.MzTextField
import com.priterio.designsystem.component.MzTextFieldKind
import com.priterio.designsystem.localPriterioColors
import kotlinx.coroutines.launch

/**
 * Form for opening a new support ticket. When both [orderId] and [orderCode] are given,
 * the ticket is tied to that order and the subject is prefilled from the order's first item.
 */
@Composable
fun NewTicketScreen(
    onBack: () -> Unit,
    onCreated: (String) -> Unit,
    orderId: String = "",
    orderCode: String = ""
) {
    val repo = localRepository.current
    val scope = rememberCoroutineScope()
    // Both values are required; if only one is given, the screen falls back to a general ticket
    // with category choice.
    val isOrder = orderId.isNotBlank() && orderCode.isNotBlank()
    var subject by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // Category is sent only for general tickets; order tickets go through openOrderTicket without
    // it.
    var category by rememberSaveable { mutableStateOf(if (isOrder) "order" else "general") }
    var attachment by rememberSaveable { mutableStateOf<String?>(null) }
    // Kept in plain remember, so it resets to false when the screen is recreated, while the saved
    // attachment survives.
    var attachmentError by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var submitting by remember { mutableStateOf(false) }
    val picker = rememberImagePicker(
        { dataUrl ->
            attachmentError = dataUrl == null
            if (dataUrl != null) attachment = dataUrl
        },
        { message ->
            attachmentError = false
            error = message
        }
    )

    LaunchedEffect(orderId) {
        // The subject is checked again after the suspend, so text typed while the order loads is
        // kept. A failed or empty order lookup still prefills, using an empty title.
        if (!isOrder || subject.isNotBlank()) return@LaunchedEffect
        val title = runCatching { repo.order(orderId).items.firstOrNull()?.title.orEmpty() }.getOrDefault("")
        if (subject.isBlank()) subject = orderTicketSubject(title)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(paper)
            .verticalScroll(rememberScrollState())
    ) {
        WireTop("تیکت جدید", onBack)
        Column(Modifier.padding(horizontal = 20.dp)) {
            if (isOrder) {
                Text("این تیکت برای همین سفارش و مزایده ثبت می‌شود.", color = localPriterioColors.current.muted, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(12.dp))
            } else {
                Text("موضوع", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ticketCategories.forEach { (value, label) ->
                        val active = value == category
                        Text(
                            label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(if (active) MaterialTheme.colorScheme.primary else Color.White)
                                .border(1.dp, if (active) MaterialTheme.colorScheme.primary else line, RoundedCornerShape(999.dp))
                                .clickable { category = value }
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                            color = if (active) Color.White else ink,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
            }
            // Longer input, including pasted text, is cut to 120 characters without a warning.
            MzTextField(
                subject, { subject = it.take(120) }, "عنوان"
            )
            Spacer(Modifier.height(10.dp))
            MzTextField(
                description, { description = it.take(4000) }, "شرح مشکل", kind = MzTextFieldKind.Area
            )
            Spacer(Modifier.height(10.dp))
            AttachmentRow(
                attachment != null,
                attachmentError,
                picker,
                { attachment = null }
            )
            error?.let { ErrorText(it) }
            Spacer(Modifier.height(16.dp))
            // Lengths are checked on trimmed text, but the untrimmed subject and description are
            // sent. For example, "  ab " has 5 characters but trims to 2, so the button stays
            // disabled.
            Primary(
                "ثبت تیکت",
                subject.trim().length >= 3 && description.trim().length >= 5 && !submitting && !attachmentError
            ) {
                scope.launch {
                    submitting = true
                    error = null
                    runCatching {
                        if (isOrder) repo.openOrderTicket(orderId, subject, description, attachment)
                        else repo.createTicket(category, subject, description, attachment)
                    }.onSuccess {
                        // Order tickets report the order code to the caller, not the new ticket's
                        // id.
                        onCreated(if (isOrder) orderCode else it.id)
                    }.onFailure {
                        error = friendly(it)
                    }
                    // Reached after both success and failure, so the button becomes enabled again
                    // if the inputs are still valid.
                    submitting = false
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
