package com.priterio.app.ui

/**
 * id keeps otherwise identical notices unequal under data class equality.
 */
private data class AuctionToastNotice(val text: String, val tone: AuctionToastTone, val id: Int)

private enum class AuctionToastTone { Error, Success }
