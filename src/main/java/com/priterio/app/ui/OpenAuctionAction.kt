/*
 * Callable object that, when invoked, passes its stored auction to onOpen.
 */
package com.priterio.app.ui

import com.priterio.app.data.Auction

internal class OpenAuctionAction(
    private val onOpen: (Auction) -> Unit,
    private val auction: Auction
) : () -> Unit {
    override fun invoke() {
        onOpen(auction)
    }
}
