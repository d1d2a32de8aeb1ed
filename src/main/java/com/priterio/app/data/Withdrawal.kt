/*
 * Serializable withdrawal record in which only id is required, so decoding accepts payloads that
 * omit any other field and fills in its default.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Withdrawal(
    val id: String,
    val amount: Double = 0.0,
    val status: String = "pending",
    val note: String = "",
    val trackingCode: String = "",
    val createdAt: Long = 0L,
    val reviewedAt: Long? = null,
    val bankAccount: WithdrawalBank? = null,
)
