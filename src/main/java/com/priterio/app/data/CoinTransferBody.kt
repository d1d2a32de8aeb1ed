/*
 * Request body for sending an amount of coins to an address.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CoinTransferBody(val address: String, val amount: Double)
