/*
 * Serializable payload for a ticket reply; attachmentUrl can be omitted and then stays null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class TicketReplyBody(val body: String, val attachmentUrl: String? = null)
