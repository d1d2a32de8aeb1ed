package com.priterio.app.ui

/**
 * The kinds of update a notice can lead to.
 */
enum class NoticeTarget { Tickets, Wallet, BankAccounts, Campaigns, Transactions, ProductRequests, Complaints, Orders }
