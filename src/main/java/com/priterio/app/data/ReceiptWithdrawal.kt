/*
 * Serializable withdrawal receipt record whose text fields all default to empty strings when
 * absent.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ReceiptWithdrawal(
    val status: String = "",
    val trackingCode: String = "",
    val bankName: String = "",
    val cardNumber: String = ""
)
