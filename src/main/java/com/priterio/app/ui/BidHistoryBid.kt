/*
 * Holds one auction so that calling it with a repository bids on that auction's id, with null as
 * the second argument.
 */
package com.priterio.app.ui

import com.priterio.app.data.Auction
import com.priterio.app.data.BidResult
import com.priterio.app.data.PriterioRepository

internal class BidHistoryBid(
    private val auction: Auction,
) : suspend (PriterioRepository) -> BidResult {
    override suspend operator fun invoke(repo: PriterioRepository): BidResult = repo.bid(auction.id, null)
}
