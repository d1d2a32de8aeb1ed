package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.UserNotice
import com.priterio.designsystem.LocalPriterioColors

@Composable
fun NoticesScreen(onOpen: (UserNotice) -> Unit, onBack: () -> Unit) {
    val repo = LocalRepository.current
    val list = resource("notices") { it.notices() }
    val page = list.state.value
    val opened = remember { mutableStateOf(false) }
    // Opening the notices page marks all notices as read, once. Keyed on the unread count only:
    // a key on the flag would relaunch the effect when it is set and cancel the call in flight.
    LaunchedEffect(page?.unread) {
        if (opened.value) return@LaunchedEffect
        // A page not yet loaded counts as zero unread, so nothing is marked until data arrives.
        val unread = page?.unread ?: 0
        if (unread > 0) {
            // The flag is set before the repository call, so the relaunch that the reloaded count
            // causes returns at once and notices are marked read at most once per screen visit.
            opened.value = true
            // A failed mark-as-read is ignored; the list is still reloaded.
            runCatching { repo.markNoticesRead() }
            list.reload()
        }
    }
    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop("اعلان\u200cها", onBack = onBack)
        val items = page?.items.orEmpty()
        // Loading and error states replace the list only when there are no items, so items already
        // shown stay visible during a reload or after a failed one.
        if (list.state.loading && items.isEmpty()) LoadingBox()
        else if (list.state.error != null && items.isEmpty()) ErrorText(list.state.error.orEmpty())
        else if (items.isEmpty()) Muted("اعلانی ندارید.")
        else Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            items.forEach { notice ->
                NoticeRow(notice) { onOpen(notice) }
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}

@Composable
private fun NoticeRow(notice: UserNotice, onClick: () -> Unit) {
    // The row accepts taps only if it has a non-blank auction id or its kind maps to a target
    // screen.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(1.dp, cardLine, RoundedCornerShape(16.dp))
            .clickable(
                enabled = !notice.auctionId.isNullOrBlank() || noticeTarget(notice.kind) != null,
                onClick = onClick,
            )
            .padding(14.dp),
    ) {
        Text(notice.title, fontWeight = FontWeight.ExtraBold, fontSize = 15.sp)
        Text(notice.body, color = LocalPriterioColors.current.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
        // A zero or negative timestamp is treated as missing, and the date line is left out.
        if (notice.createdAt > 0) {
            Text(shortDate(notice.createdAt), color = LocalPriterioColors.current.muted, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}

/**
 * Screen a notice of the given kind leads to, or `null` for kinds without one.
 */
fun noticeTarget(kind: String): NoticeTarget? = when (kind) {
    "deposit", "withdrawal", "refund" -> NoticeTarget.Wallet
    "campaign" -> NoticeTarget.Campaigns
    "ticket" -> NoticeTarget.Tickets
    "complaint" -> NoticeTarget.Complaints
    "productRequest" -> NoticeTarget.ProductRequests
    "fulfillment" -> NoticeTarget.Orders
    "referral", "subReferral", "promo", "coinConversion", "coinTransfer" -> NoticeTarget.Transactions
    "bankAccount" -> NoticeTarget.BankAccounts
    else -> null
}
