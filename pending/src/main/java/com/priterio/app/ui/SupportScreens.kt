package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.priterio.app.data.SupportTicket
import com.priterio.app.data.TicketRoom

@Composable fun TicketsScreen(onBack: () -> Unit, onOpen: (String) -> Unit, onNew: () -> Unit, onFaq: () -> Unit) {
    val repository = LocalRepository.current
    val model = resource("tickets") { it.tickets() }
    // The room refreshes the ticket list whenever the user's tickets change; an already
    // loaded list is refreshed again when the screen is entered.
    DisposableEffect(Unit) {
        // The token is read once, when the effect starts, and the effect is keyed on Unit, so the
        // room is not rebuilt if the token changes while this screen is shown.
        val room = TicketRoom(repository.accessToken(), "mine") { model.refresh() }
        room.start()
        if (model.state.value != null) model.refresh()
        // Stopping the room on dispose ends refresh callbacks once the screen leaves composition.
        onDispose { room.stop() }
    }
    Column(Modifier.fillMaxSize().background(paper)) {
        WireTop("پشتیبانی", onBack)
        // The weight lets the scroll area take the leftover height, so the new-ticket button below
        // stays pinned outside the scroll.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        ) {
            SoftCard(Modifier.clickable(onClick = onFaq)) {
                Text("سؤال متداول / تماس با پشتیبانی", style = WireText.label, color = black)
                Spacer(Modifier.height(4.dp))
                Text(
                    "اگر ثبت درخواست بازگشت وجه با خطا مواجه شدید، چت پشتیبانی باز می‌شود و می‌توانید پیام‌های درون اپلیکیشن را بررسی کنید.",
                    style = WireText.bodySm,
                    color = ink2,
                )
            }
            Spacer(Modifier.height(12.dp))
            SectionBar("تیکت‌های شما")
            val items = model.state.value ?: emptyList()
            when {
                // The spinner appears only before any list exists; during a later refresh the
                // current list stays on screen.
                model.state.loading && model.state.value == null -> LoadingBox()
                // An error replaces the content only when there is nothing to show; with a cached
                // list, the failure is not shown.
                model.state.error != null && items.isEmpty() -> ErrorText(model.state.error.orEmpty())
                items.isEmpty() -> Muted("هنوز تیکتی ثبت نکرده‌اید.")
                else -> for (ticket in items) TicketRow(ticket) { onOpen(ticket.id) }
            }
        }
        Column(Modifier.padding(20.dp)) {
            Primary("تیکت جدید", onClick = onNew)
        }
    }
}

@Composable private fun TicketRow(ticket: SupportTicket, onClick: () -> Unit) {
    SoftCard(Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(ticket.subject, style = WireText.label, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(farsi(shortDateTime(ticket.updatedAt)), style = WireText.caption, color = dim)
            }
            Spacer(Modifier.width(10.dp))
            Box(Modifier.border(1.dp, rule).padding(horizontal = 8.dp, vertical = 3.dp)) {
                Text(ticketStatusFa(ticket.status), style = WireText.badge, color = ink3)
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            when {
                // The status checks come first, so a resolved or closed ticket never shows a
                // deadline, even if openedWithinHours is true.
                ticket.status == "resolved" -> "۱۰ دقیقه پس از حل مشکل این تیکت بسته خواهد شد."
                ticket.status == "closed" -> "این گفتگو بسته شده است."
                ticket.openedWithinHours -> "شما تا " + farsi(shortDateTime(ticket.deadlineAt)) + " عرصه دارید به این تیکت پاسخ دهید."
                else -> "ظرف ۲۴ ساعت گذشته به تیکت شما پاسخ داده نشد و این تیکت بسته شده است."
            },
            style = WireText.caption,
            color = dim,
        )
    }
}
