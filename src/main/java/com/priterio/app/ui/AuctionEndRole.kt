package com.priterio.app.ui

/** The side from which the end of an auction is seen. */
internal enum class AuctionEndRole { Winner, Loser, Viewer }
