/*
 * Serializable card number and IBAN pair, with holder name optional and defaulting to null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BankAccountBody(
    val cardNumber: String,
    val iban: String,
    val holderName: String? = null,
)
