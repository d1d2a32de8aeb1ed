package com.priterio.app.ui

/**
 * The kind of digital product. A missing / unknown value falls back to a
 * generic "دیجیتال" badge (see [digitalBadgeText]).
 */
enum class DigitalCategory { Ticket, GiftCard, Voucher, License, Account, Other }
