package com.priterio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import com.priterio.app.data.Auction

/**
 * Captures every value the grid body needs so it can be passed where a LazyGridScope receiver
 * lambda is expected. Invoking it forwards them to gridContent, with the scope given last.
 */
class GridContentLambda(
    private val featured: List<*>,
    private val dealsModel: ResourceViewModel<*>,
    private val recent: List<*>,
    private val featuredAuction: Auction,
    private val favorites: List<*>,
    private val tour: TourState,
    private val onDeals: () -> Unit,
    private val homeModel: ResourceViewModel<*>,
    private val index: Int,
    private val dealsState: MutableState<*>,
    private val featuredState: MutableState<*>,
    private val categories: List<*>,
    private val selected: MutableState<*>,
    private val onOpen: () -> Unit,
    private val onCategory: (Any) -> Unit,
    private val catalogModel: ResourceViewModel<*>
) : Function1<LazyGridScope, Unit> {
    override fun invoke(p1: LazyGridScope) {
        gridContent(
            featured,
            dealsModel,
            recent,
            featuredAuction,
            favorites,
            tour,
            onDeals,
            homeModel,
            index,
            dealsState,
            featuredState,
            categories,
            selected,
            onOpen,
            onCategory,
            catalogModel,
            p1
        )
    }
}
