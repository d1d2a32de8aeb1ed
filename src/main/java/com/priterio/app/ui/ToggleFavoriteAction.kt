/*
 * Callable object that, when invoked, asks dealsModel to toggle the favorite for its auction.
 */
package com.priterio.app.ui

import com.priterio.app.data.Auction
import com.priterio.app.data.AuctionPage

internal class ToggleFavoriteAction(
    private val dealsModel: ResourceViewModel<AuctionPage>,
    private val auction: Auction
) : () -> Unit {
    override fun invoke() {
        dealsModel.toggleFavorite(auction)
    }
}
