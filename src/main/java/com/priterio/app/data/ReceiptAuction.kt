package com.priterio.app.data

import kotlinx.serialization.Serializable

/** The auction the transaction belongs to. */
@Serializable
data class ReceiptAuction(
    val id: String = "",
    val title: String = "",
    val displayNumber: Int = 0,
)
