/*
 * Callable object bound to one auction; each invoke calls toggleFavorite on the model with it.
 */
package com.priterio.app.ui

import com.priterio.app.data.Auction
import com.priterio.app.data.AuctionPage

internal class ToggleFavoriteItemAction(
    private val model: ResourceViewModel<AuctionPage>,
    private val auction: Auction
) : () -> Unit {
    override fun invoke() {
        model.toggleFavorite(auction)
    }
}
