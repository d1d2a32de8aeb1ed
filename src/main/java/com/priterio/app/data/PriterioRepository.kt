package com.priterio.app.data

import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

/**
 * login, verifyOtp and register hand their responses to persist; the other calls store nothing.
 */
class PriterioRepository(
    private val api: PriterioApi,
    private val sessionStore: SessionStore,
    private val tokens: TokenHolder,
) {
    // --- Auth ---

    suspend fun login(email: String, password: String): AuthResponse = call {
        // Only the email is trimmed; the password is sent exactly as typed.
        api.login(LoginBody(email.trim(), password)).also { persist(it) }
    }

    suspend fun requestOtp(identifier: String): OtpRequested = call {
        api.requestOtp(OtpRequestBody(identifier.trim()))
    }

    /** Verifies the one-time code, sending any pending invite code along;
     *  the invite is cleared once the response has been persisted. */
    suspend fun verifyOtp(identifier: String, code: String): AuthResponse = call {
        val invite = sessionStore.pendingInvite()
        api.verifyOtp(OtpVerifyBody(identifier.trim(), code.trim(), inviteCode = invite))
            .also {
                persist(it)
                // If the request or persist throws, this line is skipped, so the invite stays
                // stored and a retry sends it again.
                if (invite != null) sessionStore.savePendingInvite(null)
            }
    }

    suspend fun register(email: String, password: String, name: String): AuthResponse = call {
        // Any pending invite code is sent with the registration.
        val invite = sessionStore.pendingInvite()
        api.register(
            RegisterBody(
                email.trim(), password, name.trim().ifBlank { null },
                inviteCode = invite,
            )
        ).also {
            // A failed registration leaves the pending invite in place for the next attempt.
            persist(it)
            // Clear the invite once it has been used.
            if (invite != null) sessionStore.savePendingInvite(null)
        }
    }

    suspend fun savePendingInvite(code: String?) = sessionStore.savePendingInvite(code)

    suspend fun pendingInvite(): String? = sessionStore.pendingInvite()

    suspend fun tourDone(): Boolean = sessionStore.tourDone()
    suspend fun markTourDone() = sessionStore.markTourDone()

    /**
     * A blank token counts as logged out, although accessToken still returns it.
     */
    fun isLoggedIn(): Boolean = !tokens.access.isNullOrBlank()

    fun accessToken(): String? = tokens.access

    suspend fun passwordCode(): CodeSent = call { api.passwordCode() }

    /** A blank currentPassword or code is sent as null. */
    suspend fun changePassword(newPassword: String, currentPassword: String?, code: String?): JsonElement =
        call {
            api.changePassword(
                ChangePasswordBody(
                    newPassword,
                    currentPassword?.ifBlank { null },
                    code?.ifBlank { null },
                )
            )
        }

    suspend fun requestMobile(mobile: String): CodeSent = call {
        api.requestMobile(MobileBody(mobile.trim()))
    }

    suspend fun verifyMobile(mobile: String, code: String): JsonElement = call {
        api.verifyMobile(MobileBody(mobile.trim(), code.trim()))
    }

    /*
     * Repository over [PriterioApi]; every call goes straight to the network through [call].
     */
    suspend fun setNotifyChannel(channel: String): Profile =
        call { api.updateNotifyChannel(NotifyChannelBody(channel)) }

    suspend fun botStatus(): BotStatus = call { api.botStatus() }
    suspend fun botLink(platform: String): BotLink = call { api.botLink(BotLinkBody(platform)) }
    suspend fun unlinkBot(platform: String): BotStatus = call { api.unlinkBot(platform) }

    suspend fun onboarding(): Onboarding = call { api.onboarding() }

    suspend fun updateOnboarding(step: Int, interests: List<String>? = null): Onboarding =
        call { api.updateOnboarding(OnboardingBody(step, interests)) }

    /** Server-provided app content looked up by [key]. */
    suspend fun content(key: String): PlatformContent = call { api.content(key) }

    /**
     * Logs out: revoke the refresh token server-side (best effort), then drop everything
     * local.
     */
    suspend fun logout() {
        // Read the refresh token before the fields below are nulled; it is needed for the server
        // revoke.
        val refresh = tokens.refresh
        if (!refresh.isNullOrBlank()) {
            // runCatching swallows any failure, so network errors never stop the local clearing
            // below.
            runCatching { api.logout(RefreshBody(refresh)) }
        }
        // Local tokens and session are cleared whether or not the revoke succeeded, or when no
        // refresh token existed.
        tokens.access = null
        tokens.refresh = null
        sessionStore.clear()
    }

    suspend fun profile(): Profile = call { api.profile() }

    suspend fun updateProfile(body: ProfileBody): Profile = call { api.updateProfile(body) }

    /** Only the fields given are sent; the server keeps the rest as they are. */
    suspend fun patchProfile(nationalId: String? = null, birthDate: String? = null): Profile = call {
        api.patchProfile(ProfilePatchBody(nationalId, birthDate))
    }

    /**
     * Only nationalCode is trimmed; birthDate is sent exactly as given.
     */
    suspend fun verifyKyc(nationalCode: String, birthDate: String): Profile =
        call { api.verifyKyc(KycBody(nationalCode.trim(), birthDate)) }

    // The repository's read calls for auctions, businesses, categories, delivery windows,
    // bids and saved items. Each one runs a call to the API through the shared helper.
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
        // Mark the auctions that are already favorites; a failure must not break the page.
        val saved = runCatching { api.saved().items.map { it.id }.toSet() }.getOrDefault(emptySet())
        // Items missing from the saved set get isFavorite = false, so a failed saved() call clears
        // every flag rather than keeping the API's values.
        page.copy(items = page.items.map { it.copy(isFavorite = it.id in saved) })
    }

    suspend fun business(id: String) = call { api.business(id) }
    suspend fun categories() = call { api.categories() }
    suspend fun deliveryWindows() = call { api.deliveryWindows() }
    suspend fun mine() = call { api.mine() }
    suspend fun saved() = call { api.saved() }
    suspend fun auction(id: String) = call { api.auction(id) }
    suspend fun bids(id: String) = call { api.bids(id) }
    suspend fun auctionByNumber(number: Int) = call { api.auctionByNumber(number) }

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

    /*
     * Every request is wrapped in call, so all methods share one path for handling the response.
     */
    suspend fun deposit(amount: Double): Wallet = call { api.deposit(AmountBody(amount)) }
    suspend fun paymentOptions(): PaymentOptions = call { api.paymentOptions() }
    suspend fun checkoutDeposit(amount: Double, gateway: String?): DepositCheckoutResult =
        call { api.checkoutDeposit(DepositCheckoutBody(amount, gateway)) }
    suspend fun cardTransfer(amount: Double, note: String): DepositCheckoutResult =
        call { api.cardTransfer(CardTransferBody(amount, note)) }
    suspend fun payment(id: String): PaymentStatusResult = call { api.payment(id) }
    suspend fun receipt(id: String): LedgerReceipt = call { api.receipt(id) }

    suspend fun bankAccounts(): List<BankAccount> = call { api.bankAccounts() }
    /**
     * The card number is reduced to digits and the IBAN normalized before sending; a holder name
     * that is blank after trimming is sent as null.
     */
    suspend fun addBankAccount(cardNumber: String, iban: String, holderName: String): BankAccount =
        call {
            api.addBankAccount(
                BankAccountBody(
                    cardNumber = BankValidation.digits(cardNumber),
                    iban = BankValidation.normalizeIban(iban),
                    holderName = holderName.trim().ifBlank { null }
                )
            )
        }
    suspend fun defaultBankAccount(id: String): List<BankAccount> =
        call { api.defaultBankAccount(id) }
    suspend fun deleteBankAccount(id: String): JsonElement =
        call { api.deleteBankAccount(id) }

    suspend fun withdrawals(): List<Withdrawal> = call { api.withdrawals() }
    /**
     * A null bankAccountId goes into the body unchanged.
     */
    suspend fun withdraw(amount: Double, bankAccountId: String?): Withdrawal =
        call { api.withdraw(WithdrawBody(amount, bankAccountId)) }

    /*
     * Every endpoint below is wrapped in call, so request handling is shared in one place rather than
     * repeated per method.
     */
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

    /*
     * Every endpoint goes through call, so all results share the same wrapping.
     */
    suspend fun tickets() = call { api.tickets() }

    suspend fun ticket(id: String) = call { api.ticket(id) }

    suspend fun createTicket(body: TicketBody) = call { api.createTicket(body) }

    suspend fun replyTicket(id: String, body: String, attachment: String?) = call {
        // Only the reply text is trimmed; the attachment goes through unchanged and may be null.
        api.replyTicket(id, TicketReplyBody(body.trim(), attachment))
    }

    suspend fun closeTicket(id: String) = call { api.closeTicket(id) }

    suspend fun complaints() = call { api.complaints() }

    suspend fun complaint(id: String) = call { api.complaint(id) }

    suspend fun createComplaint(body: ComplaintBody) = call { api.createComplaint(body) }

    suspend fun productRequests() = call { api.productRequests() }

    suspend fun createProductRequest(body: ProductRequestBody) = call { api.createProductRequest(body) }

    suspend fun updateProductRequest(id: String, body: ProductRequestBody) = call {
        api.updateProductRequest(id, body)
    }

    /** A missing file name is sent as "attachment". */
    suspend fun uploadAttachment(bytes: ByteArray, mimeType: String, fileName: String?) = call {
        uploadAttachment(
            fileName = fileName ?: "attachment",
            bytes = bytes,
            mimeType = mimeType,
            api = api,
        )
    }

    suspend fun cart() = call { api.cart() }

    // ───────────────────────── Cart ─────────────────────────

    /** Remove an auction from the active cart. */
    suspend fun removeCart(auctionId: String): CartResponse = call { api.removeCart(auctionId) }

    // ───────────────────────── Orders ─────────────────────────

    suspend fun orders(): List<Order> = call { api.orders() }

    suspend fun order(id: String): Order = call { api.order(id) }

    /** Reveal an order's private digital delivery content. Throws ApiException on 4xx/5xx. */
    suspend fun digitalContent(orderId: String): RevealedDigital = call { api.orderDigital(orderId) }

    /** Open a dispute on an order with the trimmed reason. Failures surface as [ApiException]. */
    suspend fun dispute(orderId: String, reason: String) {
        // Only failure matters here; the reply is discarded.
        call { api.disputeOrder(orderId, DisputeBody(reason.trim())) }
    }

    // ─────────────────────── Map config ───────────────────────

    suspend fun mapConfig(): MapConfig = call { api.mapConfig() }

    // ──────────────────── Saved addresses ────────────────────

    suspend fun addresses(): List<Address> = call { api.addresses() }

    /** Create (id null or blank) or update (id given) an address. Returns the full refreshed list. */
    suspend fun saveAddress(id: String?, body: AddressBody): List<Address> = call { saveAddress(id, api, body) }

    suspend fun deleteAddress(id: String): List<Address> = call { api.deleteAddress(id) }

    // ───────────────────── Notice centre ─────────────────────

    suspend fun notices(): NoticePage = call { api.notices() }

    /** Mark every notice read server-side. */
    suspend fun markNoticesRead(): JsonElement = call { api.markNoticesRead() }

    // ───────────────────────── Internals ─────────────────────────

    private suspend fun persist(res: AuthResponse) {
        // The holder is updated before the store, so requests made during the save already use the
        // new tokens.
        tokens.access = res.accessToken
        tokens.refresh = res.refreshToken
        sessionStore.save(res)
    }

    private suspend fun <T> call(block: suspend () -> T): T {
        // Read before the request runs, so the check below compares against the token this request
        // actually carried.
        val sentToken = tokens.access
        return try {
            block()
        } catch (e: HttpException) {
            // The error body can be read only once, so it is kept as a string for both parsers. It
            // is null when the failure carried no body.
            val raw = e.response()?.errorBody()?.string()
            val apiErr = ApiException(e.code(), parseApiError(raw, e.code()), parseApiCode(raw))
            // Only drop the session if the token that was sent is still the current one;
            // a newer token means the session was already renewed meanwhile.
            if (apiErr.isSessionExpired() && tokens.access == sentToken) {
                tokens.access = null
                tokens.refresh = null
                sessionStore.clear()
                SessionExpiry.signal()
            }
            // Rethrown whether or not the session was dropped, so HTTP failures always reach
            // callers as ApiException. Other exceptions pass through unwrapped.
            throw apiErr
        }
    }
}
