package com.priterio.app.data

import kotlinx.serialization.Serializable

/** The coins sent and who received them. */
@Serializable
data class CoinTransfer(
    val amount: Double = 0.0,
    val recipient: CoinRecipient = CoinRecipient(),
)
