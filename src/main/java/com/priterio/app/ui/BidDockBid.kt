/*
 * Binds one auction so that a later call with a repository places a bid on its id, passing null as
 * the second argument.
 */
package com.priterio.app.ui

import com.priterio.app.data.Auction
import com.priterio.app.data.BidResult
import com.priterio.app.data.PriterioRepository

internal class BidDockBid(
    private val auction: Auction,
) : suspend (PriterioRepository) -> BidResult {
    override suspend operator fun invoke(repo: PriterioRepository): BidResult = repo.bid(auction.id, null)
}
