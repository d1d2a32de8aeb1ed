package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priterio.app.data.ProductRequest
import com.priterio.designsystem.LocalPriterioColors

// Lists the user's product requests; a sheet opens for a new request or for
// editing one that is still editable.
@Composable
fun ProductRequestsScreen(onBack: () -> Unit) {
    val model = resource("product-requests") { repository -> repository.productRequests() }
    var showSheet by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<ProductRequest?>(null) }

    // This sheet creates a new request; saving closes it and reloads the list so the new entry
    // appears.
    if (showSheet) {
        ProductRequestSheet(
            request = null,
            onDismiss = { showSheet = false },
            onEdit = {
                showSheet = false
                model.reload()
            },
        )
    }

    // Keying by id gives each request its own sheet state, so switching to another request starts
    // a fresh sheet instead of keeping the previous one's fields.
    editing?.let { request ->
        key(request.id) {
            ProductRequestSheet(
                request = request,
                onDismiss = { editing = null },
                onEdit = {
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
            // A null value reads as an empty list, so the empty branch below only wins once
            // loading has finished or failed.
            val requests = model.state.value.orEmpty()
            when {
                // The spinner shows only before any value has arrived; during a reload the
                // existing list stays on screen.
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
                            // Any status other than "accepted" or "rejected", including unknown
                            // ones, shows as under review.
                            val (label, bg, ink) = when (request.status) {
                                "accepted" -> Triple("پذیرفته شد", SuccessBg, SuccessInk)
                                "rejected" -> Triple("رد شد", Color(0xFFFDE8E8), MaterialTheme.colorScheme.error)
                                else -> Triple("در حال بررسی", WarnBg, WarnInk)
                            }
                            Pill(label, bg, ink)
                        }
                        // Blank notes are skipped so no empty gap appears under the row.
                        if (request.adminNote.isNotBlank()) {
                            Text(request.adminNote, color = LocalPriterioColors.current.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
                        }
                        // Only requests passing isRequestEditable get the edit link, which opens
                        // the keyed sheet above.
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
            // The error is shown under whatever list is present, so a failed reload keeps the
            // earlier rows visible.
            model.state.error?.let { ErrorText(it) }
        }
        Column(Modifier.padding(20.dp)) {
            Primary("درخواست جدید") { showSheet = true }
        }
    }
}
