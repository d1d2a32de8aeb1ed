/*
 * Holds the navigation route patterns as compile-time string constants. Plain names are fixed
 * destinations, while segments in braces are path arguments that a caller must replace with a real
 * value when navigating, and that the destination reads back by the same name.
 */
package com.priterio.app.ui

// Navigation routes — the single source for every NavHost `route` ↔ `navigate` pair.
object Routes {
    const val Onboarding = "onboarding"
    const val Login = "login"
    const val Home = "home"
    const val Saved = "saved"
    const val Orders = "orders"
    const val Wallet = "wallet"
    const val Mine = "mine"
    /**
     * Navigate as entry/42, not with the braces; the screen reads the value under the name id.
     */
    const val Entry = "entry/{id}"
    const val Bids = "bids/{id}"
    const val Auction = "auction/{id}"
    const val Checkout = "checkout/{id}"
    const val Order = "order/{id}"
    const val Tracking = "tracking/{id}"
    const val Receipt = "receipt/{id}"
    const val Business = "business/{id}"
    const val DealForm = "deal/{id}"
    const val Campaigns = "campaigns"
    const val Campaign = "campaign/{id}"
    const val Tickets = "tickets"
    const val Ticket = "ticket/{id}"
    const val TicketNew = "ticket-new"
    /**
     * Two arguments in fixed order; both must be supplied for this pattern, while TicketNew is the
     * separate route with none.
     */
    const val TicketForOrder = "ticket-new/{orderId}/{auctionId}"
    const val WalletConvert = "wallet/convert"
    const val Cart = "cart"
    const val Payment = "payment/{id}"
    const val ComplaintNew = "complaint-new/{type}/{target}"
    const val Complaints = "complaints"
    const val Complaint = "complaint/{id}"
    const val Transactions = "transactions"
    const val Settings = "settings"
    const val Content = "content/{key}"
    const val AddressNew = "address/new"
    const val Addresses = "addresses"
    const val AddressEdit = "address-edit/{id}"
    const val AddressPick = "address-pick"
    const val BankAccounts = "bank-accounts"
    const val Deposit = "deposit"
    const val Referral = "referral"
    const val Kyc = "kyc"
    const val Withdraw = "withdraw"
    const val ProductRequests = "product-requests"
    const val Notices = "notices"
    const val Deals = "deals"
    const val Account = "account"
}
