package com.priterio.app.data

// This file shows part 3 of 8 of the PriterioRepository class. This part holds the
// repository's read calls for auctions, businesses, categories, delivery windows,
// bids and saved items. Each one runs a call to the API through the shared helper.
//
// Members declared in other parts and used here:
//   private suspend fun <T> call(block: suspend () -> T): T
class PriterioRepository(
    private val api: PriterioApi,
    private val tokens: TokenHolder,
) {
    suspend fun openAuctions(
        search: String = "",
        category: String? = null,
        status: String? = null,
        businessId: String? = null,
    ): AuctionPage = call {
        // Blank search and whitespace-only businessId are sent as null; category and status pass
        // through unchanged.
        val page = api.openAuctions(
            search = search.ifBlank { null },
            category = category,
            status = status,
            businessId = businessId?.trim()?.ifBlank { null },
        )
        // Without an access token, the page is returned as the API sent it and saved() is never
        // called.
        if (tokens.access.isNullOrBlank()) return@call page
        // Marquer les enchères déjà favorites ; un échec ne doit pas casser la page.
        val saved = runCatching { api.saved().items.map { it.id }.toSet() }.getOrDefault(emptySet())
        // Items missing from the saved set get saved = false, so a failed saved() call clears
        // every flag rather than keeping the API's values.
        page.copy(items = page.items.map { it.copy(saved = it.id in saved) })
    }

    suspend fun business(id: String) = call { api.business(id) }
    suspend fun categories() = call { api.categories() }
    suspend fun deliveryWindows() = call { api.deliveryWindows() }
    suspend fun mine() = call { api.mine() }
    suspend fun saved() = call { api.saved() }
    suspend fun auction(id: String) = call { api.auction(id) }
    suspend fun bids(id: String) = call { api.bids(id) }
    suspend fun auctionByNumber(number: Int) = call { api.auctionByNumber(number) }

}
