/*
 * Serializable record of one ledger entry.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id; any absent field takes its default, so a missing side becomes debit.
 */
@Serializable
data class LedgerEntry(
    val id: String,
    val amount: Double = 0.0,
    val side: String = "debit",
    val kind: String = "",
    val itemType: String = "",
    val itemId: String = "",
    val destination: String = "",
    val createdAt: Long = 0,
)
