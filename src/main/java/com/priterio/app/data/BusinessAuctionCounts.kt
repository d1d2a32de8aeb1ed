/*
 * Serializable live, upcoming and finished counts; any field absent on decode becomes zero.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class BusinessAuctionCounts(
    val live: Int = 0,
    val upcoming: Int = 0,
    val finished: Int = 0,
)
