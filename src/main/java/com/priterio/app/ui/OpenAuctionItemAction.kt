/*
 * Callable object holding one auction; each invoke calls onOpen with that same auction.
 */
package com.priterio.app.ui

import com.priterio.app.data.Auction

internal class OpenAuctionItemAction(
    private val onOpen: (Auction) -> Unit,
    private val auction: Auction
) : () -> Unit {
    override fun invoke() {
        onOpen(auction)
    }
}
