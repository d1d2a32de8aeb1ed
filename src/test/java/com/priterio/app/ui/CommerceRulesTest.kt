package com.priterio.app.ui

import com.priterio.app.data.Auction
import com.priterio.app.data.Order
import com.priterio.app.data.OrderDigital
import com.priterio.app.data.OrderLine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of Digital.kt that the checkout, the order detail and the cart rest on. */
class CommerceRulesTest {
    private fun line(status: String, resolution: String? = null, canReveal: Boolean = true, canDispute: Boolean = true, kind: String = "digital") =
        OrderLine("a1", productKind = kind, digital = OrderDigital(status = status, resolution = resolution, canReveal = canReveal, canDispute = canDispute, disputeDeadline = 99))

    @Test
    fun digitalPhasesGateRevealAndDispute() {
        val ready = digitalView(line("delivered"))!!
        assertEquals(DigitalPhase.Ready, ready.phase)
        assertTrue(ready.canReveal && ready.canDispute)
        assertEquals(99L, ready.deadline)
        // Waiting and refunded never reveal, whatever the flag says; only a delivered line disputes.
        assertFalse(digitalView(line("pending"))!!.canReveal)
        assertFalse(digitalView(line("whatever"))!!.canReveal)
        assertFalse(digitalView(line("resolved", "refunded"))!!.canReveal)
        val rejected = digitalView(line("resolved", "rejected"))!!
        assertEquals(DigitalPhase.Rejected, rejected.phase)
        assertTrue(rejected.canReveal)
        assertFalse(rejected.canDispute)
        assertNull(rejected.deadline)
        assertEquals(DigitalPhase.Resolved, digitalView(line("resolved"))!!.phase)
        assertNull(digitalView(line("delivered", kind = "physical")))
        assertNull(digitalView(OrderLine("a1", productKind = "digital")))
    }

    @Test
    fun aDisputeMarksOnlyDeliveredDigitalLines() {
        val order = Order("o1", items = listOf(line("delivered"), line("pending"), line("delivered", kind = "physical")))
        val marked = markDisputed(order).items
        assertEquals(DigitalPhase.Disputed, digitalView(marked[0])!!.phase)
        assertFalse(marked[0].digital!!.canDispute)
        assertEquals(order.items.drop(1), marked.drop(1))
        // The reason is sent trimmed, but the counter counts what was typed.
        val draft = disputeDraft("  abc  ")
        assertEquals("abc", draft.text)
        assertEquals(faDigits("7/1000"), draft.counter)
        assertFalse(disputeDraft("   ").valid)
        assertFalse(disputeDraft("x".repeat(1001)).valid)
        assertTrue(disputeDraft(" " + "x".repeat(1000) + " ").valid)
    }

    @Test
    fun checkoutChargesGatesAndAfterPayment() {
        val deal = Auction("d_1", isDeal = true, goodsPrice = 100.0, dealPrice = 20.0, finishPrice = 1.0)
        assertEquals(CheckoutCharge(100.0, 20.0, 120.0), checkoutCharge(deal))
        assertEquals(CheckoutCharge(100.0, 0.0, 100.0), checkoutCharge(deal.copy(dealPrice = -5.0)))
        assertEquals(CheckoutCharge(90.0, 0.0, 90.0), checkoutCharge(Auction("1", finishPrice = 90.0, goodsPrice = 5.0)))
        // A remembered paid order blocks before the auction loads; a finished deal stays payable.
        assertTrue(repeatPaymentBlocked(null, "o1"))
        assertFalse(repeatPaymentBlocked(null, null))
        assertFalse(repeatPaymentBlocked(deal.copy(isFinished = true), null))
        assertTrue(repeatPaymentBlocked(Auction("1", isFinished = true), null))
        assertTrue(repeatPaymentBlocked(deal.copy(isPaid = true), null))
        val orders = listOf(Order("o1", status = "pending", items = listOf(OrderLine("1"))), Order("o2", status = "approved", items = listOf(OrderLine("1"))))
        assertEquals("o2", approvedOrderId(orders, "1"))
        assertNull(approvedOrderId(orders, "2"))
        // A physical item needs the terms and an address, a digital one the terms, a loading one nothing passes.
        val digital = Auction("2", productKind = "digital")
        assertFalse(canContinueCheckout(checkoutKind(Auction("1")), accepted = true, hasAddress = false))
        assertTrue(canContinueCheckout(checkoutKind(digital), accepted = true, hasAddress = false))
        assertFalse(canContinueCheckout(checkoutKind(null), accepted = true, hasAddress = true))
        var opened = ""
        openPaymentOrder(digital, { opened = "order/$it" }, { opened = "tracking/$it" }, "o9")
        assertEquals("order/o9", opened)
        openPaymentOrder(null, { opened = "order/$it" }, { opened = "tracking/$it" }, "o9")
        assertEquals("tracking/o9", opened)
        // Only a physical win turns into a deal listing when it leaves the cart.
        assertTrue(cartRemoveMessage(Auction("1")).contains("آگهی واگذاری"))
        assertFalse(cartRemoveMessage(digital).contains("آگهی واگذاری"))
    }
}
