/*
 * Holds a business's public profile as a serializable value, with auction counts nested in
 * BusinessAuctionCounts.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when input omits any field.
 */
@Serializable
data class PublicBusiness(
    val id: String = "",
    val kind: String = "",
    val brandName: String = "",
    val logo: String? = null,
    val description: String? = null,
    val categories: List<String> = emptyList(),
    val website: String? = null,
    val province: String? = null,
    val city: String? = null,
    val auctions: BusinessAuctionCounts = BusinessAuctionCounts(),
)
