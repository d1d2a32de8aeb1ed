package com.priterio.app.data

/**
 * Every endpoint below is wrapped in call, so request handling is shared in one place rather than
 * repeated per method.
 */
class PriterioRepository(
    baseUrl: String,
    private val sessionStore: SessionStore
) {
    private val api: PriterioApi

    // ---------- Coins ----------
    suspend fun coinConfig(): CoinConfig = call { api.coinConfig() }
    suspend fun convertCoin(amount: Double): CoinConversion = call { api.convertCoin(AmountBody(amount)) }

    // ---------- Coin P2P transfer ----------
    suspend fun coinTransferConfig(): CoinTransferConfig = call { api.coinTransferConfig() }
    suspend fun coinRecipient(address: String): CoinRecipient = call { api.coinRecipient(address) }
    suspend fun transferCoin(address: String, amount: Double): CoinTransfer =
        call { api.transferCoin(CoinTransferBody(address, amount)) }

    // ---------- Promos ----------
    /** The code is sent trimmed; auctionId and price are optional. */
    suspend fun checkPromo(code: String, type: String, auctionId: String? = null, price: Double? = null): PromoQuote =
        call { api.checkPromo(PromoCheckBody(code.trim(), type, auctionId, price)) }
    /**
     * The code is trimmed here just as in checkPromo, so a code that was checked is redeemed under
     * the same value and surrounding whitespace is never sent.
     */
    suspend fun redeemPromo(code: String): PromoRedeemed =
        call { api.redeemPromo(PromoCodeBody(code.trim())) }

    // ---------- Referrals ----------
    suspend fun referral(): ReferralSummary = call { api.referral() }
    suspend fun referralTree(): ReferralTree = call { api.referralTree() }

    // ---------- Campaigns ----------
    suspend fun campaigns(): List<Campaign> = call { api.campaigns() }
    suspend fun campaign(id: String): Campaign = call { api.campaign(id) }
    suspend fun claimCampaign(id: String): Campaign = call { api.claimCampaign(id) }
}
