package com.priterio.app.ui

import androidx.compose.runtime.Composer
import com.priterio.app.data.Auction

private class AuctionEndDialogFinalPrice(
    private val auction: Auction,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        // Shows finishPrice through formatToman beside a fixed label; the composer is unused.
        KvLight("قیمت نهایی", formatToman(auction.finishPrice))
    }
}
