package com.priterio.app.data

import kotlinx.serialization.Serializable

/** Un compte de retrait: banque, carte, IBAN et titulaire. */
@Serializable
data class WithdrawalBank(
    val id: String = "",
    val bankName: String = "",
    val cardNumber: String = "",
    val iban: String = "",
    val holderName: String = "",
)
