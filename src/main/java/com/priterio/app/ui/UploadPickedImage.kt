package com.priterio.app.ui

import android.content.Context
import android.net.Uri
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage

/**
 * Uploads a picked image and passes the result to `onUploaded`.
 * Failures are turned into a user-facing message and passed to `onError`.
 */
suspend fun uploadPickedImage(
    repo: PriterioRepository,
    context: Context,
    uri: Uri,
    onUploaded: (String) -> Unit,
    onError: (String) -> Unit,
) {
    try {
        // Exceptions thrown by onUploaded itself are also caught and reported below.
        onUploaded(repo.uploadPicked(context, uri))
    } catch (e: Exception) {
        // When userMessage returns null, onError is never called.
        e.userMessage("بارگذاری تصویر ناموفق بود")?.let(onError)
    }
}
