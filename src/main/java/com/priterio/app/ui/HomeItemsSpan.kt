/*
 * Resolves a grid index to its auction and asks the span function, run with the grid's span scope
 * as receiver, how wide it is.
 */
package com.priterio.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.priterio.app.data.Auction

class HomeItemsSpan(
    private val span: LazyGridItemSpanScope.(Auction) -> GridItemSpan,
    private val items: List<Auction>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
