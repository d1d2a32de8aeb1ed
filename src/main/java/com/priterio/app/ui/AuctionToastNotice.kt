/*
 * Describes one auction toast: its text, its tone and an id.
 */
package com.priterio.app.ui

/**
 * The id keeps two notices with the same text and tone unequal.
 */
internal data class AuctionToastNotice(val text: String, val tone: AuctionToastTone, val id: Int)

internal enum class AuctionToastTone { Error, Success }
