package com.priterio.app.ui

import com.priterio.app.data.ApiException
import com.priterio.app.data.Auction
import com.priterio.app.data.BidConfig
import com.priterio.app.data.Wallet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The auction rules the entry screen, the bid dock and the status sheet rest on. */
class AuctionRulesTest {
    private val cfg = BidConfig(attendPrice = 50_000.0, attendCoin = 2.0, bidPrice = 100_000.0, bidCoin = 1.0, chargeBid = true)

    @Test
    fun entryPriceFollowsTheTicketKind() {
        val online = Auction("1", bidConfig = cfg)
        assertEquals(Price(50_000.0, 2.0), attendPriceOf(online))
        // Online hidden-bid auctions and group tickets are free; a bought ticket costs the entry.
        assertEquals(Price.Free, attendPriceOf(online.copy(type = "autoReveal")))
        assertEquals(Price.Free, attendPriceOf(online.copy(isInPerson = true, ticketMode = "group")))
        assertEquals(Price(50_000.0, 2.0), attendPriceOf(online.copy(isInPerson = true, type = "autoReveal")))
        assertFalse(needsEntryScreen(online.copy(type = "autoReveal")))
        assertTrue(needsEntryScreen(online.copy(isInPerson = true, ticketMode = "group")))
    }

    @Test
    fun aBidIsChargedByTypeAndABidAuctionOnlyItsCoins() {
        val simple = Auction("1", type = "autoReveal", bidConfig = cfg)
        assertEquals(Price(100_000.0, 1.0), bidPriceOf(simple))
        assertEquals(Price.Free, bidPriceOf(simple.copy(type = "dutch")))
        assertEquals(Price.Free, bidPriceOf(simple.copy(bidConfig = cfg.copy(type = "pack"))))
        // A bidAuction's bidPrice is its step: the sheet's per-bid cost is the coin part alone.
        assertEquals(Price(0.0, 1.0), statusBidCost(simple.copy(type = "bidAuction")))
        assertNull(statusBidCost(simple.copy(type = "bidAuction", bidConfig = cfg.copy(bidCoin = 0.0))))
    }

    @Test
    fun quorumPhaseAndShortfall() {
        val a = Auction("1", startTime = 1_000, endTime = 2_000, attendeeNeeds = 0.0, minAttendees = 3)
        // attendeeNeeds wins even at 0, which means no quorum.
        assertNull(quorumTarget(a))
        assertEquals(3, quorumTarget(a.copy(attendeeNeeds = null)))
        assertEquals(AuctionPhase.Upcoming, auctionPhase(a, 999))
        assertEquals(AuctionPhase.Live, auctionPhase(a, 2_500))
        assertTrue(joiningClosed(a, 2_000))
        assertEquals(AuctionPhase.Finished, auctionPhase(a.copy(isClosed = true), 0))
        // Money is checked before coins; a coin shortfall goes to the coin screen.
        val poor = Wallet(availableBalance = 10.0, coinBalance = 0.0)
        assertEquals(Shortfall.Money, shortfallOf(Price(50.0, 1.0), poor))
        assertEquals(Shortfall.Coin, shortfallOf(Price(5.0, 1.0), poor))
        var went = ""
        try {
            assertAffordable(Price(5.0, 1.0), poor)
            fail("expected a shortfall")
        } catch (e: ApiException) {
            try { redirectOnShortfall(e, ShortfallHandlers({ went = "deposit" }, { went = "coins" })) } catch (_: ApiException) {}
        }
        assertEquals("coins", went)
    }
}
