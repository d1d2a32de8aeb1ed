package com.priterio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.priterio.app.data.Auction

class HomeDealsContent(
    private val items: List<Auction>,
    private val onOpen: (Auction) -> Unit,
    private val dealsModel: ResourceViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
                val auction = items[index]
                // Keyed on callback and auction, so the same lambda instance survives
                // recomposition and MiniAuction can skip work; a new auction or callback builds a
                // fresh one.
                val openAction = remember(onOpen, auction) {
                    {
                        onOpen(auction)
                    }
                }
                val modelAction = remember(dealsModel, auction) {
                    {
                        // Tracks the model action against this deal auction's id.
                        dealsModel.track(SHOP_ACTION_MODEL, auction.id)
                    }
                }
                MiniAuction(
                    auction,
                    onOpen = openAction,
                    onModel = modelAction,
                )
    }
}
