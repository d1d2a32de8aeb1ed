package com.priterio.app.data

import kotlinx.serialization.json.JsonElement

class PriterioRepository(
    private val api: PriterioApi,
) {
    // ---- auctions ----
    suspend fun attend(id: String, promoCode: String? = null, ticketCode: String? = null): Auction {
        // Blank codes are sent as null.
        val promo = promoCode?.trim()?.takeIf { it.isNotBlank() }
        val ticket = ticketCode?.trim()?.takeIf { it.isNotBlank() }
        return call { api.attend(id, AttendBody(promo, ticket)) }
    }

    suspend fun bid(id: String, price: Double?): BidResult = call { api.bid(id, BidBody(price)) }

    suspend fun reveal(id: String, bidId: String): JsonElement = call { api.reveal(id, bidId) }

    suspend fun editBid(id: String, bidId: String, price: Double): BidResult =
        call { api.editBid(id, bidId, BidBody(price)) }

    suspend fun favorite(id: String, favorite: Boolean): JsonElement = call { api.favorite(id, FavoriteBody(favorite)) }

    suspend fun createDeal(id: String, price: Double?): Auction = call { api.createDeal(id, DealBody(price)) }
    suspend fun purchase(id: String): JsonElement = call { api.purchase(id) }

    suspend fun checkout(id: String, promoCode: String? = null): String {
        // Trimmed like attend's codes, so a whitespace-only promo code becomes null.
        val promo = promoCode?.trim()?.takeIf { it.isNotBlank() }
        // Only the order id is returned from the checkout response.
        return call { api.checkout(id, CheckoutBody(promoCode = promo)) }.orderId
    }

    /**
     * A blank or whitespace-only search is sent as null, not as an empty string; a non-blank
     * search keeps its surrounding spaces.
     */
    suspend fun deals(search: String = ""): AuctionPage =
        call { api.deals(search.takeIf { it.isNotBlank() }) }

    suspend fun wallet(): Wallet = call { api.wallet() }
    suspend fun ledger(): List<LedgerEntry> = call { api.ledger() }
}
