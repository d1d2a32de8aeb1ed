/*
 * Declares the backend's HTTP endpoints as one Retrofit interface: auth, notifications, auctions
 * and bidding, orders, cart, wallet, addresses, profile, support and uploads. Each suspend method
 * maps its path, query and body arguments onto one request and returns the decoded response.
 * Methods typed to JsonElement still parse the body but leave it unmapped to a model. Several
 * mutations return the updated resource or full list, so callers can replace local state without a
 * second fetch.
 */
package com.priterio.app.data

import kotlinx.serialization.json.JsonElement
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime; a suspend method returning a body type throws
 * HttpException on a non-2xx response. Paths have no leading slash, so they resolve relative to
 * the base URL's path.
 */
interface PriterioApi {

    /**
     * register, login and verifyOtp all return AuthResponse, so the three sign-in routes can be
     * handled alike; requestOtp returns only OtpRequested.
     */
    @POST("auth/register")
    suspend fun register(@Body body: RegisterBody): AuthResponse

    @POST("auth/login")
    suspend fun login(@Body body: LoginBody): AuthResponse

    @POST("auth/otp/request")
    suspend fun requestOtp(@Body body: OtpRequestBody): OtpRequested

    @POST("auth/otp/verify")
    suspend fun verifyOtp(@Body body: OtpVerifyBody): AuthResponse

    /**
     * refresh and logout take the same RefreshBody; only refresh yields a new TokenPair.
     */
    @POST("auth/refresh")
    suspend fun refresh(@Body body: RefreshBody): TokenPair

    @POST("auth/logout")
    suspend fun logout(@Body body: RefreshBody): JsonElement

    @GET("notifications")
    suspend fun notices(): NoticePage

    @POST("notifications/read")
    suspend fun markNoticesRead(): JsonElement

    /**
     * Path values are URL-encoded by default, so a key containing "/" is sent as "%2F" and stays a
     * single segment.
     */
    @GET("app/content/{key}")
    suspend fun content(@Path("key") key: String): PlatformContent

    /**
     * Null query arguments are dropped from the URL, so openAuctions(category = "x") requests
     * auctions/open?category=x&page=1&limit=20.
     */
    @GET("auctions/open")
    suspend fun openAuctions(
        @Query("search") search: String? = null,
        @Query("category") category: String? = null,
        @Query("type") type: String? = null,
        @Query("status") status: String? = null,
        @Query("businessId") businessId: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): AuctionPage

    @GET("auctions/mine")
    suspend fun mine(): AuctionPage

    @GET("auctions/saved")
    suspend fun saved(): AuctionPage

    /**
     * Returns the same AuctionPage shape as openAuctions, with the same default page 1 and limit
     * 20.
     */
    @GET("deals")
    suspend fun deals(
        @Query("search") search: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20,
    ): AuctionPage

    @GET("auctions/categories")
    suspend fun categories(): List<String>

    @GET("product-requests")
    suspend fun productRequests(): List<ProductRequest>

    @POST("product-requests")
    suspend fun createProductRequest(@Body body: ProductRequestBody): ProductRequest

    /**
     * Update reuses the create body type, sent with PATCH to the item's id.
     */
    @PATCH("product-requests/{id}")
    suspend fun updateProductRequest(
        @Path("id") id: String,
        @Body body: ProductRequestBody,
    ): ProductRequest

    @GET("payments/options")
    suspend fun paymentOptions(): PaymentOptions

    @GET("payments/{id}")
    suspend fun payment(@Path("id") id: String): PaymentStatusResult

    @GET("auctions/{id}")
    suspend fun auction(@Path("id") id: String): Auction

    // Looks up an auction by its public number.
    @GET("auctions/by-number/{number}")
    suspend fun auctionByNumber(@Path("number") number: Int): Auction

    /**
     * Reading and placing bids share the same path and differ only by HTTP method.
     */
    @GET("auctions/{id}/bids")
    suspend fun bids(@Path("id") id: String): List<HistoryBid>

    @POST("auctions/{id}/bids")
    suspend fun bid(@Path("id") id: String, @Body body: BidBody): BidResult

    /**
     * Editing takes both the auction id and the bid id, with the same BidBody and BidResult as
     * placing a bid.
     */
    @PATCH("auctions/{id}/bids/{bidId}")
    suspend fun editBid(
        @Path("id") id: String,
        @Path("bidId") bidId: String,
        @Body body: BidBody,
    ): BidResult

    @POST("auctions/{id}/favorite")
    suspend fun favorite(@Path("id") id: String, @Body body: FavoriteBody): JsonElement

    /**
     * The AttendBody() default means attend(id) sends a body built from the class defaults; the
     * response is the updated Auction.
     */
    @POST("auctions/{id}/attendance")
    suspend fun attend(
        @Path("id") id: String,
        @Body body: AttendBody = AttendBody(),
    ): Auction

    @GET("auctions/delivery-windows")
    suspend fun deliveryWindows(): DeliveryWindows

    @POST("auctions/{id}/deals")
    suspend fun createDeal(
        @Path("id") id: String,
        @Body body: DealBody,
    ): Auction

    /**
     * Sends no request body; the auction id in the path is the only input.
     */
    @POST("auctions/{id}/purchases")
    suspend fun purchase(@Path("id") id: String): JsonElement

    @GET("orders/{id}")
    suspend fun order(@Path("id") id: String): Order

    @GET("orders/{id}/digital")
    suspend fun orderDigital(@Path("id") id: String): RevealedDigital

    @POST("orders/{id}/dispute")
    suspend fun disputeOrder(
        @Path("id") id: String,
        @Body body: DisputeBody,
    ): JsonElement

    /**
     * As with attend, calling checkout(id) alone posts a default CheckoutBody().
     */
    @POST("auctions/{id}/checkout")
    suspend fun checkout(
        @Path("id") id: String,
        @Body body: CheckoutBody = CheckoutBody(),
    ): CheckoutResult

    /**
     * Both deposit routes return DepositCheckoutResult, so one result handler serves either.
     */
    @POST("wallet/deposits/checkout")
    suspend fun checkoutDeposit(@Body body: DepositCheckoutBody): DepositCheckoutResult

    @POST("wallet/deposits/card-transfer")
    suspend fun cardTransfer(@Body body: CardTransferBody): DepositCheckoutResult

    @GET("cart")
    suspend fun cart(): CartResponse

    /**
     * Returns the cart after the removal rather than an empty acknowledgement.
     */
    @DELETE("cart/{auctionId}")
    suspend fun removeCart(@Path("auctionId") auctionId: String): CartResponse

    @GET("campaigns")
    suspend fun campaigns(): List<Campaign>

    @GET("campaigns/{id}")
    suspend fun campaign(@Path("id") id: String): Campaign

    @POST("campaigns/{id}/claim")
    suspend fun claimCampaign(@Path("id") id: String): Campaign

    @POST("promos/check")
    suspend fun checkPromo(@Body body: PromoCheckBody): PromoQuote

    @POST("promos/redeem")
    suspend fun redeemPromo(@Body body: PromoCodeBody): PromoRedeemed

    /**
     * Both ids go into the path; the call sends no body.
     */
    @POST("auctions/{id}/bids/{bidId}/reveal")
    suspend fun reveal(@Path("id") id: String, @Path("bidId") bidId: String): JsonElement

    @GET("addresses")
    suspend fun addresses(): List<Address>

    /**
     * Create, update and delete all return the whole address list; saveAddress relies on create
     * and update sharing this type.
     */
    @POST("addresses")
    suspend fun createAddress(@Body body: AddressBody): List<Address>

    @PATCH("addresses/{id}")
    suspend fun updateAddress(
        @Path("id") id: String,
        @Body body: AddressBody,
    ): List<Address>

    @DELETE("addresses/{id}")
    suspend fun deleteAddress(@Path("id") id: String): List<Address>

    @GET("orders")
    suspend fun orders(): List<Order>

    @GET("wallet/ledger")
    suspend fun ledger(): List<LedgerEntry>

    @GET("wallet/ledger/{id}")
    suspend fun receipt(@Path("id") id: String): LedgerReceipt

    @GET("wallet")
    suspend fun wallet(): Wallet

    /**
     * The address is sent as a query value and URL-encoded.
     */
    @GET("wallet/coin-transfers/recipient")
    suspend fun coinRecipient(@Query("address") address: String): CoinRecipient

    @GET("wallet/coin-transfers/config")
    suspend fun coinTransferConfig(): CoinTransferConfig

    @POST("wallet/coin-transfers")
    suspend fun transferCoin(@Body body: CoinTransferBody): CoinTransfer

    @GET("wallet/coin-conversions/config")
    suspend fun coinConfig(): CoinConfig

    /**
     * Coin conversion and deposit share AmountBody; deposit returns the resulting Wallet.
     */
    @POST("wallet/coin-conversions")
    suspend fun convertCoin(@Body body: AmountBody): CoinConversion

    @POST("wallet/deposits")
    suspend fun deposit(@Body body: AmountBody): Wallet

    @POST("wallet/withdrawals")
    suspend fun withdraw(@Body body: WithdrawBody): Withdrawal

    @GET("wallet/withdrawals")
    suspend fun withdrawals(): List<Withdrawal>

    @GET("wallet/bank-accounts")
    suspend fun bankAccounts(): List<BankAccount>

    @POST("wallet/bank-accounts")
    suspend fun addBankAccount(@Body body: BankAccountBody): BankAccount

    /**
     * Deleting returns raw JSON, while setting the default returns the whole updated account list.
     */
    @DELETE("wallet/bank-accounts/{id}")
    suspend fun deleteBankAccount(@Path("id") id: String): JsonElement

    @POST("wallet/bank-accounts/{id}/default")
    suspend fun defaultBankAccount(@Path("id") id: String): List<BankAccount>

    @GET("referral")
    suspend fun referral(): ReferralSummary

    @GET("referral/tree")
    suspend fun referralTree(): ReferralTree

    @GET("profile")
    suspend fun profile(): Profile

    /**
     * Three methods PATCH "profile"; the JSON sent depends only on the body type passed, and each
     * returns the updated Profile.
     */
    @PATCH("profile")
    suspend fun updateProfile(@Body body: ProfileBody): Profile

    @PATCH("profile")
    suspend fun updateNotifyChannel(@Body body: NotifyChannelBody): Profile

    /** Same PATCH "profile" again, carrying only the fields being changed. */
    @PATCH("profile")
    suspend fun patchProfile(@Body body: ProfilePatchBody): Profile

    @GET("profile/onboarding")
    suspend fun onboarding(): Onboarding

    @PATCH("profile/onboarding")
    suspend fun updateOnboarding(@Body body: OnboardingBody): Onboarding

    @Multipart
    @POST("uploads/attachments")
    suspend fun uploadAttachment(
        @Part file: MultipartBody.Part,
    ): UploadedFile

    /**
     * Requesting and verifying a mobile number both send MobileBody; only the request returns
     * CodeSent.
     */
    @POST("profile/mobile/request")
    suspend fun requestMobile(
        @Body body: MobileBody,
    ): CodeSent

    @POST("profile/mobile/verify")
    suspend fun verifyMobile(
        @Body body: MobileBody,
    ): JsonElement

    /**
     * Sends no body; returns CodeSent like requestMobile.
     */
    @POST("profile/password/code")
    suspend fun passwordCode(): CodeSent

    @POST("profile/password")
    suspend fun changePassword(@Body body: ChangePasswordBody): JsonElement

    @GET("profile/bots")
    suspend fun botStatus(): BotStatus

    @POST("profile/bots/link")
    suspend fun botLink(@Body body: BotLinkBody): BotLink

    /**
     * Unlinking returns the refreshed BotStatus, the same type botStatus reads.
     */
    @DELETE("profile/bots/{platform}")
    suspend fun unlinkBot(@Path("platform") platform: String): BotStatus

    @POST("profile/kyc")
    suspend fun verifyKyc(@Body body: KycBody): Profile

    @GET("complaints")
    suspend fun complaints(): List<Complaint>

    @GET("complaints/{id}")
    suspend fun complaint(@Path("id") id: String): Complaint

    @POST("complaints")
    suspend fun createComplaint(@Body body: ComplaintBody): Complaint

    @GET("support/tickets")
    suspend fun tickets(): List<SupportTicket>

    @GET("support/tickets/{id}")
    suspend fun ticket(@Path("id") id: String): SupportTicket

    @POST("support/tickets")
    suspend fun createTicket(@Body body: TicketBody): SupportTicket

    /**
     * Replying and closing both return the updated SupportTicket.
     */
    @POST("support/tickets/{id}/messages")
    suspend fun replyTicket(
        @Path("id") id: String,
        @Body body: TicketReplyBody,
    ): SupportTicket

    @POST("support/tickets/{id}/close")
    suspend fun closeTicket(@Path("id") id: String): SupportTicket

    @GET("app/map")
    suspend fun mapConfig(): MapConfig

    @GET("businesses/{id}")
    suspend fun business(@Path("id") id: String): PublicBusiness
}
