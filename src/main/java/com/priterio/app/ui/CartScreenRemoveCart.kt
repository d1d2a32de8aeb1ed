package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

internal suspend fun CartScreenRemoveCart(
    repository: PriterioRepository,
    cartId: String,
): String? {
    // A throw from removeCart propagates; null is returned only after it completes.
    repository.removeCart(cartId)
    return null
}
