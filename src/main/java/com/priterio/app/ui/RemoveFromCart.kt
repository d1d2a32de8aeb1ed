/*
 * Asks the repository to remove the cart entry for auctionId, then always returns null.
 */
package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

internal suspend fun removeFromCart(
    repository: PriterioRepository,
    auctionId: String,
): String? {
    repository.removeCart(auctionId)
    return null
}
