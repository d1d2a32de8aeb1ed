/*
 * Creates a deal for a fixed id and price through the repository, then runs the callback and
 * returns a fixed message.
 */
package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

internal class DealCreateAction(
    private val id: String,
    private val listingPrice: Double,
    private val onDone: () -> Unit,
) : suspend (PriterioRepository) -> String {
    override suspend operator fun invoke(repo: PriterioRepository): String {
        repo.createDeal(id, listingPrice)
        // Skipped if createDeal throws.
        onDone()
        return "آگهی ثبت شد"
    }
}
