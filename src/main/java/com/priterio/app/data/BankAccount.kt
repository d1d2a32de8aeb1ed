package com.priterio.app.data

import kotlinx.serialization.Serializable

/** Bank account with card + IBAN. */
@Serializable
data class BankAccount(
    val id: String,
    val cardNumber: String = "",
    val iban: String = "",
    val bankName: String = "",
    val holderName: String = "",
    val isDefault: Boolean = false,
    val status: String = "pending",
    val note: String = "",
    val createdAt: Long = 0L,
)
