/*
 * Builds the grid cell for one auction of the deals list: a MiniAuction wired to an open action
 * and a favorite toggle bound to dealsModel.
 */
package com.priterio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.priterio.app.data.Auction
import com.priterio.app.data.AuctionPage

class HomeDealsContent(
    private val items: List<Auction>,
    private val onOpen: (Auction) -> Unit,
    private val dealsModel: ResourceViewModel<AuctionPage>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
                // An index outside items throws, so the grid's count must match this list.
                val auction = items[index]
                // Keyed remember reuses the same action until onOpen or auction changes.
                val openAction = remember(onOpen, auction) { OpenAuctionAction(onOpen, auction) }
                // Saving or unsaving this auction updates the page it came from.
                val favoriteAction = remember(dealsModel, auction) { ToggleFavoriteAction(dealsModel, auction) }
                MiniAuction(
                    auction,
                    onClick = openAction,
                    onFavorite = favoriteAction,
                )
    }
}
