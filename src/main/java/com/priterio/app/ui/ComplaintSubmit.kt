package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.ComplaintBody
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage

/**
 * Files the complaint with the trimmed title and description. On success
 * reports the new complaint's id; on failure puts the reason in [error].
 * Always clears [busy].
 */
internal suspend fun submitComplaint(
    repository: PriterioRepository,
    chosenType: String,
    chosenId: String,
    onCreated: (String) -> Unit,
    title: MutableState<String>,
    description: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // Only the copies sent are trimmed; the title and description states keep their
        // whitespace.
        val created = repository.createComplaint(
            ComplaintBody(
                chosenType,
                chosenId,
                title.value.trim(),
                description.value.trim(),
            ),
        )
        // Inside the try, so an exception from onCreated is reported in error although the
        // complaint was already created.
        onCreated(created.id)
    } catch (e: Exception) {
        error.value = e.userMessage("ثبت شکایت ناموفق بود")
    } finally {
        busy.value = false
    }
}
