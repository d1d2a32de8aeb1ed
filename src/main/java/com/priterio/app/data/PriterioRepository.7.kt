package com.priterio.app.data

/**
 * Every endpoint goes through call, so all results share the same wrapping.
 */
class PriterioRepository(
    private val api: PriterioApi,
) {
    suspend fun tickets() = call { api.tickets() }

    suspend fun ticket(id: String) = call { api.ticket(id) }

    suspend fun createTicket(body: TicketBody) = call { api.createTicket(body) }

    suspend fun replyTicket(id: String, body: String, attachment: String?) = call {
        // Only the reply text is trimmed; the attachment goes through unchanged and may be null.
        api.replyTicket(id, TicketReplyBody(body.trim(), attachment))
    }

    suspend fun closeTicket(id: String) = call { api.closeTicket(id) }

    suspend fun complaints() = call { api.complaints() }

    suspend fun complaint(id: String) = call { api.complaint(id) }

    suspend fun createComplaint(body: ComplaintBody) = call { api.createComplaint(body) }

    suspend fun productRequests() = call { api.productRequests() }

    suspend fun createProductRequest(body: ProductRequestBody) = call { api.createProductRequest(body) }

    suspend fun updateProductRequest(id: String, body: ProductRequestBody) = call {
        api.updateProductRequest(id, body)
    }

    /**
     * Unlike the other methods, this passes call a block built by uploadAttachmentBlock, which
     * also receives this repository.
     */
    suspend fun uploadAttachment(bytes: ByteArray, mimeType: String, fileName: String?) = call(
        uploadAttachmentBlock(
            fileName = fileName,
            bytes = bytes,
            mimeType = mimeType,
            repository = this,
        ),
    )

    suspend fun cart() = call { api.cart() }

}
