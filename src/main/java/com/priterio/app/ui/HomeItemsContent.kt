/*
 * Renders one auction of the home list as a MiniAuction, with an open action and a favorite toggle
 * that both act on that auction.
 */
package com.priterio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.priterio.app.data.Auction
import com.priterio.app.data.AuctionPage

class HomeItemsContent(
    private val items: List<Auction>,
    private val onOpen: (Auction) -> Unit,
    private val model: ResourceViewModel<AuctionPage>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
                // The index comes from the grid and must stay within items, or this lookup throws.
                val auction = items[index]
                // Remembered per onOpen and auction pair, so a new action is built only when
                // either changes.
                val openAction = remember(onOpen, auction) { OpenAuctionItemAction(onOpen, auction) }
                // Saving or unsaving this auction updates the page it came from.
                val favoriteAction = remember(model, auction) { ToggleFavoriteItemAction(model, auction) }
                MiniAuction(
                    auction,
                    onClick = openAction,
                    onFavorite = favoriteAction,
                )
    }
}
