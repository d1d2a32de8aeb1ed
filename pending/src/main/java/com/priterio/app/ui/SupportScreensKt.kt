package com.priterio.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.priterio.app.data.SupportTicket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

val ticketCategories = listOf(
    "general" to "عمومی",
    "payment" to "پرداخت",
    "auction" to "مزایده",
    "order" to "سفارش",
    "account" to "حساب کاربری",
)

fun ticketStatusLabel(status: String): String =
    if (status == "answered") "پاسخ داده شده" else if (status == "closed") "بسته" else "منتظر پاسخ"

private const val MaxAttachmentBytes = 5 * 1024 * 1024

fun orderTicketSubject(title: String): String {
    val clean = title.trim().ifBlank { "سفارش" }
    // The 120-character cap includes the prefix and quotes.
    return "پیگیری «$clean»".take(120)
}

fun openOrderTicketId(tickets: List<SupportTicket>, orderId: String): String? =
    tickets.firstOrNull { it.orderId == orderId && it.status != "closed" }?.id

suspend fun com.priterio.app.data.PriterioRepository.uploadPicked(context: Context, uri: Uri): String {
    val data = withContext(Dispatchers.IO) {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    } ?: error("فایل خوانده نشد")
    // The limit is 5,242,880 bytes. It is checked after the whole file is read.
    if (data.size > MaxAttachmentBytes) error("حجم تصویر باید کمتر از ۵ مگابایت باشد")
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    // The extension comes from the MIME subtype. For example, "image/png" gives "attachment.png",
    // and a type with no slash gives "attachment.jpg".
    val uploaded = uploadAttachment(data, mime, "attachment." + mime.substringAfter('/', "jpg"))
    return uploaded.key
}

@Composable
private fun rememberImagePicker(
    onStart: (String?) -> Unit,
    onResult: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val repository = LocalRepository.current
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            // Null tells the caller that an upload has started and clears any earlier error. A
            // failure calls onStart again with the message, so the same callback carries both
            // states.
            onStart(null)
            scope.launch {
                runCatching { repository.uploadPicked(context, uri) }
                    .onSuccess(onResult)
                    .onFailure { onStart(it.message ?: "بارگذاری پیوست ناموفق بود") }
            }
        }
    }
    return { launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}
