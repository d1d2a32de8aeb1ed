package com.priterio.app.data

import kotlinx.serialization.Serializable

/** The other party to the transaction. */
@Serializable
data class ReceiptCounterparty(
    val address: String = "",
    val name: String = "",
)
