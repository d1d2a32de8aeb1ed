package com.priterio.app.data

import kotlinx.serialization.Serializable

/** A withdrawal account: bank, card, IBAN and holder. */
@Serializable
data class WithdrawalBank(
    val id: String = "",
    val bankName: String = "",
    val cardNumber: String = "",
    val iban: String = "",
    val holderName: String = "",
)
