package com.priterio.app.data

import kotlinx.serialization.Serializable

/** صفحهٔ‌بندی فهرست مزایده‌ها */
@Serializable
data class AuctionPage(val items: List<Auction> = emptyList(), val totalCount: Int = 0)
