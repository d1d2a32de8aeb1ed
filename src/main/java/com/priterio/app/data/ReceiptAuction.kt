package com.priterio.app.data

import kotlinx.serialization.Serializable

/** Аукцион в рамках сделки. */
@Serializable
data class ReceiptAuction(
    val id: String = "",
    val title: String = "",
    val displayNumber: Int = 0,
)
