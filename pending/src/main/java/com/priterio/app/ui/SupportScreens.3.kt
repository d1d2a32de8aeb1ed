package com.priterio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.priterio.app.data.PriterioRepository
import com.priterio.designsystem.LocalPriterioColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Create ticket ──────────────────────────────────────────────────────────

internal fun newTicketScreenLambda21(state: MutableState<String>): String {
    return state.value
}

internal fun newTicketScreenLambda25(state: MutableState<String>): String {
    return state.value
}

internal fun newTicketScreenLambda29(state: MutableState<String>): String {
    return state.value
}

internal fun newTicketScreenLambda33(state: MutableState<String>): String {
    return state.value
}

private fun newTicketScreenLambda36(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun newTicketScreenLambda37(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun newTicketScreenLambda39(state: MutableState<String>): String {
    return state.value
}

private fun newTicketScreenLambda42(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun newTicketScreenLambda43(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun newTicketScreenLambda63Lambda49(s: String, state: MutableState<String>) {
    newTicketScreenLambda30(state, s)
}

private fun newTicketScreenLambda63Lambda60(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    state1: MutableState<String?>,
    repository: PriterioRepository,
    z: Boolean,
    s: String,
    s1: String,
    function: (String) -> Unit,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>
) {
    // The flag is set before the coroutine is launched, so it already holds true when the
    // coroutine starts.
    newTicketScreenLambda43(state, true)
    newTicketScreenLambda40(state1, null)
    // The coroutine gets the same state holders and callback, so it can read and update them after
    // this function has returned.
    scope.launch { newTicketScreenLambda53(repository, z, s, s1, function, state2, state3, state4, state5, state1, state) }
}

/**
 * Shows the attachment state with a "choose" action (disabled while uploading)
 * or, once an image is attached, a "remove" action.
 */
@Composable
private fun AttachmentRow(isAttached: Boolean, isUploading: Boolean, onOpenPicker: () -> Unit, onRemove: () -> Unit) {
    // Uploading is checked first, so an upload in progress shows its hint even when isAttached is
    // already true.
    val hint =
        when {
            isUploading -> "در حال بارگذاری تصویر..."
            isAttached -> "تصویر پیوست شد"
            else -> "پیوست تصویر (اختیاری)"
        }
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the hint all the leftover width, which pushes the action text to the
        // end of the row.
        Text(
            text = hint,
            modifier = Modifier.weight(1f),
            color = if (isAttached) successInk else LocalPriterioColors.current.muted,
            fontWeight = FontWeight.Bold,
        )
        // Only one action shows at a time. "Remove" replaces "choose" once attached and stays
        // clickable even while uploading.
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
            // Disabled while uploading, so the picker can't be reopened until the current upload
            // finishes.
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
