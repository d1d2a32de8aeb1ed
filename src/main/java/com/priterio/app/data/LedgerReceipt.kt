/*
 * An immutable ledger receipt record that kotlinx.serialization can encode and decode, with
 * optional auction, withdrawal and counterparty details.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * When decoding, only id must be present; any other missing field takes its default, such as side
 * "debit" and amount 0.0.
 */
@Serializable
data class LedgerReceipt(
    val id: String,
    val amount: Double = 0.0,
    val side: String = "debit",
    val asset: String = "base",
    val kind: String = "",
    val itemType: String = "",
    val itemId: String = "",
    val refundReason: String? = null,
    val sourceId: String? = null,
    val createdAt: Long = 0,
    val auction: ReceiptAuction? = null,
    val withdrawal: ReceiptWithdrawal? = null,
    val counterparty: ReceiptCounterparty? = null,
)
