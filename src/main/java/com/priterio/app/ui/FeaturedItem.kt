/*
 * Returns a lazy-grid item lambda that shows one auction with FeaturedAuction and reports clicks
 * through onOpen.
 */
package com.priterio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.priterio.app.data.Auction

internal fun FeaturedItem(
    featured: Auction,
    onOpen: (Auction) -> Unit
): @Composable LazyGridItemScope.() -> Unit = {
    FeaturedAuction(
        featured,
        Modifier,
        remember(onOpen, featured) { { onOpen(featured) } }
    )
}
