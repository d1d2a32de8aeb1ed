package com.priterio.app.ui

/** Stage of an auction: upcoming, in progress, finished. */
enum class AuctionPhase { Upcoming, Live, Finished }
