/*
 * Holds serializable wallet balances and an address; every field has a default, so absent keys
 * decode to their defaults.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Wallet(
    val balance: Double = 0.0,
    val lockedBalance: Double = 0.0,
    val availableBalance: Double = 0.0,
    val coinBalance: Double = 0.0,
    val walletAddress: String = "",
)
