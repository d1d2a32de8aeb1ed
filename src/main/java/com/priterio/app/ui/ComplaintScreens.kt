/*
 * Lists the user's complaints, shows one complaint with its event history, and files new
 * complaints. The list and detail screens read their data from `resource` entries, keyed
 * `complaints` and `complaint-<id>`, and go by the `loading`, `value` and `error` fields of each
 * entry's state. The list passes a tapped row's id to `onOpen`. The form keeps its fields in
 * saveable state and hands the state holders to `submitComplaint`, which gives the new complaint's
 * id to `onCreated`. `complaintStatusLabel` supplies the status text on rows, the detail header
 * and each event.
 */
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priterio.app.data.Complaint
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzTextField
import com.priterio.designsystem.component.MzTextFieldKind

import kotlinx.coroutines.launch

/**
 * Anything other than the three named statuses falls to the last branch, so a missing or unknown
 * status such as "closed" gets the same label as an open complaint.
 */
fun complaintStatusLabel(status: String) = when (status) {
  "resolved" -> "حل‌شده"
  "rejected" -> "رد شده"
  "in_progress" -> "در حال رسیدگی"
  else -> "باز"
}

// Only orders and auctions with a real id lock the complaint target.
fun lockedComplaintTarget(type: String, id: String): Pair<String, String>? =
  if ((type == "order" || type == "auction") && id.isNotEmpty() && id != "-") type to id else null

@Composable
fun ComplaintsScreen(onBack: () -> Unit, onOpen: (String) -> Unit, onNew: () -> Unit) {
  // The list comes from `it.complaints()` under the key "complaints". The effect below asks for a
  // refresh only when a list value is already present.
  val complaints = resource("complaints") { it.complaints() }
  // Fetched again whenever the screen is entered, so a complaint filed from here is listed once the
  // user comes back to it.
  LaunchedEffect(Unit) { if (complaints.state.value != null) complaints.refresh() }
  Column(Modifier.fillMaxSize().background(Paper)) {
    WireTop("شکایات", onBack)
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
      when {
        // Branch order matters. The spinner appears only while nothing has loaded, so a reload
        // keeps the old rows on screen. An error replaces the list only when the list is missing
        // or empty, so a failed refresh still shows cached rows.
        complaints.state.loading && complaints.state.value == null -> LoadingBox()
        complaints.state.error != null && complaints.state.value.isNullOrEmpty() ->
          ErrorText(complaints.state.error.orEmpty())
        complaints.state.value.isNullOrEmpty() -> Muted("هنوز شکایتی ثبت نکرده‌اید.")
        else -> complaints.state.value!!.forEach { complaint -> ComplaintRow(complaint) { onOpen(complaint.id) } }
      }
    }
    // The new-complaint button sits outside the scrolling column, so it stays pinned under the
    // list however long the list grows.
    Column(Modifier.padding(20.dp)) { Primary("شکایت جدید", onClick = onNew) }
  }
}

@Composable
private fun ComplaintRow(complaint: Complaint, onClick: () -> Unit) {
  SoftCard(Modifier.padding(bottom = 8.dp).clickable(onClick = onClick)) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(Modifier.weight(1f)) {
        Text(complaint.title, fontWeight = FontWeight.ExtraBold)
        Text("${complaint.targetLabel} • ${shortDate(complaint.updatedAt)}", color = LocalPriterioColors.current.muted, fontSize = 12.sp)
      }
      // Only "resolved" and "rejected" get their own colours. Rejected uses a fixed light grey
      // with `Ink`, and every other status, "in_progress" included, uses the warning colours.
      val (background, ink) = when (complaint.status) {
        "resolved" -> SuccessBg to SuccessInk
        "rejected" -> Color(0xFFF3F4F6) to Ink
        else -> WarnBg to WarnInk
      }
      Pill(complaintStatusLabel(complaint.status), background, ink)
      ForwardIcon()
    }
  }
}

@Composable
fun ComplaintScreen(complaintId: String, onBack: () -> Unit) {
  // The key includes the id, so each complaint has its own resource entry and state.
  val complaint = resource("complaint-$complaintId") { it.complaint(complaintId) }
  val data = complaint.state.value
  Column(Modifier.fillMaxSize().background(Paper)) {
    WireTop("شکایت", onBack)
    when {
      // Loaded data wins over `loading` and `error`. The error text appears only when nothing is
      // loaded, and the fallback message covers a null error.
      data == null && complaint.state.loading -> LoadingBox()
      data == null -> ErrorText(complaint.state.error ?: "شکایت پیدا نشد", Modifier.padding(horizontal = 20.dp))
      else -> Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Text(data.title, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Muted("${complaintStatusLabel(data.status)} · ${data.targetLabel}")
        Spacer(Modifier.height(12.dp))
        SoftCard { Text(data.description, lineHeight = 24.sp) }
        Spacer(Modifier.height(12.dp))
        // Events are shown in the order the list holds them. Each header names the sender from
        // `fromAdmin` and the status that event moved the complaint to.
        data.events.forEach { event ->
          SoftCard(Modifier.padding(bottom = 8.dp)) {
            Text("${if (event.fromAdmin) "پشتیبانی" else "شما"} · ${shortDate(event.createdAt)} · ${complaintStatusLabel(event.toStatus)}", color = LocalPriterioColors.current.muted, fontSize = 12.sp)
            // The message body appears only when it is non-null and not blank. Otherwise the card
            // shows just the header line.
            event.publicMessage?.takeIf { it.isNotBlank() }?.let { Spacer(Modifier.height(6.dp)); Text(it, lineHeight = 24.sp) }
          }
        }
      }
    }
  }
}

@Composable
fun NewComplaintScreen(initialType: String, initialTarget: String, onBack: () -> Unit, onCreated: (String) -> Unit) {
  // `rememberCoroutineScope` is bound to this composition, so a submission still running when the
  // screen leaves composition is cancelled.
  val repository = LocalRepository.current
  val scope = rememberCoroutineScope()
  // For example, ("order", "17") locks the target and hides the picker. ("order", "-") or
  // ("payment", "17") gives null, and the editable picker appears instead.
  val lockedTarget = lockedComplaintTarget(initialType, initialTarget)
  // Type and id survive configuration changes. When a target is locked they are still initialised
  // from it, but `effectiveType` and `effectiveId` ignore them.
  var type by rememberSaveable { mutableStateOf(lockedTarget?.first ?: "order") }
  var id by rememberSaveable { mutableStateOf(lockedTarget?.second.orEmpty()) }
  // The `MutableState` holders are kept alongside the delegated vars so `submitComplaint` can read
  // and update title, description, error and busy from the coroutine.
  val titleState = rememberSaveable { mutableStateOf("") }
  var title by titleState
  val descriptionState = rememberSaveable { mutableStateOf("") }
  var description by descriptionState
  val errorState = rememberSaveable { mutableStateOf<String?>(null) }
  var error by errorState
  val busyState = rememberSaveable { mutableStateOf(false) }
  var busy by busyState
  // A locked pair takes priority over the picker. The id is trimmed, so "  17 " becomes "17" for
  // both the enable check and the request.
  val effectiveType = lockedTarget?.first ?: type
  val effectiveId = (lockedTarget?.second ?: id).trim()
  Column(Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState())) {
    WireTop("شکایت جدید", onBack)
    Column(Modifier.padding(horizontal = 20.dp)) {
      if (lockedTarget != null) {
        Text(if (lockedTarget.first == "order") "سفارش" else "مزایده", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(lockedTarget.second, fontWeight = FontWeight.Bold)
      } else {
        Text("مورد", fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
          listOf("order" to "سفارش", "auction" to "مزایده").forEach { (value, label) ->
            val selected = type == value
            // Tapping a chip sets `type`, which also changes the id field's label. The typed id is
            // kept when switching.
            Text(label, Modifier.clip(RoundedCornerShape(999.dp)).background(if (selected) MaterialTheme.colorScheme.primary else Color.White).border(1.dp, if (selected) MaterialTheme.colorScheme.primary else line, RoundedCornerShape(999.dp)).clickable { type = value }.padding(horizontal = 10.dp, vertical = 6.dp), color = if (selected) Color.White else Ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
          }
        }
        Spacer(Modifier.height(12.dp))
        MzTextField(id, { id = it }, if (type == "order") "شناسه سفارش" else "شناسه مزایده")
      }
      Spacer(Modifier.height(12.dp))
      // Input past 150 characters is cut off silently, including pasted text. The description is
      // capped the same way at 3000.
      MzTextField(title, { title = it.take(150) }, "عنوان")
      Spacer(Modifier.height(10.dp))
      MzTextField(description, { description = it.take(3000) }, "شرح شکایت", kind = MzTextFieldKind.Area)
      // An error from the last attempt shows above the button until the next submit clears it.
      error?.let { ErrorText(it) }
      Spacer(Modifier.height(16.dp))
      // Submission needs a non-blank id, a title of at least 3 and a description of at least 5
      // characters after trimming, and no request in flight. The id, title and description are
      // all sent trimmed.
      Primary("ثبت شکایت", enabled = effectiveId.isNotEmpty() && title.trim().length >= 3 && description.trim().length >= 5 && !busy) {
        // `busy` is set before the launch, so the button disables on the same tap and a second tap
        // cannot start a duplicate submission.
        busy = true; error = null
        // The submit clears busy after both success and failure, so the button becomes usable
        // again either way; the new complaint's id is what onCreated receives.
        scope.launch { submitComplaint(repository, effectiveType, effectiveId, onCreated, titleState, descriptionState, errorState, busyState) }
      }
      Spacer(Modifier.height(24.dp))
    }
  }
}
