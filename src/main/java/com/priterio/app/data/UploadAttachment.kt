/*
 * Wraps in-memory bytes as one form part and posts it to the attachment upload endpoint, returning
 * the server's UploadedFile.
 */
package com.priterio.app.data

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

// Sends the bytes as the multipart "file" part.
internal suspend fun uploadAttachment(
    fileName: String,
    bytes: ByteArray,
    mimeType: String,
    api: PriterioApi,
): UploadedFile {
    // An unparseable mimeType gives a null media type, so the part is sent without a Content-Type.
    val part =
        MultipartBody.Part.createFormData(
            "file",
            fileName,
            bytes.toRequestBody(mimeType.toMediaTypeOrNull()),
        )
    return api.uploadAttachment(part)
}
