/*
 * Serializable holder of nullable transfer details; each field defaults to null, so missing keys
 * still decode.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CardTransferInfo(
    val bankName: String? = null,
    val cardNumber: String? = null,
    val accountHolder: String? = null,
    val shaba: String? = null,
    val instructions: String? = null,
)
