/*
 * Serializable payload pairing a withdrawal amount with an optional bank account id.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable data class WithdrawBody(val amount: Double, val bankAccountId: String?)
