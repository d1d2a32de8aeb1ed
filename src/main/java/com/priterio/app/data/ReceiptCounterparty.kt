package com.priterio.app.data

import kotlinx.serialization.Serializable

/** Вторая сторона сделки. */
@Serializable
data class ReceiptCounterparty(
    val address: String = "",
    val name: String = "",
)
