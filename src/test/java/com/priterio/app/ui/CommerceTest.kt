package com.priterio.app.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.TestSession
import com.priterio.app.data.Auction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The commerce area through MainActivity: cart, checkout, payment, orders, digital items, tracking. */
@RunWith(AndroidJUnit4::class)
class CommerceTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val repo get() = TestSession.repo()

    private fun waitForText(text: String, present: Boolean = true) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

    private fun click(text: String, substring: Boolean = true) {
        waitForText(text)
        rule.onAllNodesWithText(text, substring).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Wins a free-entry dutch auction of the seed at its current price: it goes to the cart. */
    private fun win(digital: Boolean, disputable: Boolean = true): Auction = runBlocking {
        val a = repo.openAuctions(status = "live").items.first {
            it.type == "dutch" && it.bidConfig.attendPrice == 0.0 && isDigital(it) == digital &&
                (!digital || it.disputeEnabled == disputable)
        }
        repo.attend(a.id)
        repo.bid(a.id, null)
        repo.auction(a.id)
    }

    /** Pays a won item from a funded wallet and waits until the operator hands digital content over. */
    private fun paid(a: Auction): String = runBlocking {
        repo.deposit(5_000_000.0)
        val orderId = repo.checkout(a.id)
        if (isDigital(a)) while (repo.order(orderId).items[0].digital?.status != "delivered") Thread.sleep(200)
        orderId
    }

    private fun openOrder(a: Auction) {
        click("حساب من")
        click("سفارش‌ها")
        click(a.title)
    }

    @Test
    fun ordersListOpensAnOrderWhoseDigitalContentIsRevealedAndCopied() {
        TestSession.signIn()
        val a = win(digital = true)
        val orderId = paid(a)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openOrder(a)
            waitForText(faDigits(orderId))
            waitForText(DigitalStrings.Ready)
            click(DigitalStrings.Reveal)
            val payload = runBlocking { repo.digitalContent(orderId) }.payload
            waitForText(payload)
            click(DigitalStrings.Copy)
            waitForText(DigitalStrings.Copied)
            scenario.onActivity {
                val clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
                assertEquals(payload, clip.getItemAt(0).text.toString())
            }
        }
    }

    @Test
    fun aProblemReportedWithinItsWindowIsDisputedThenRefundedByTheOperator() {
        TestSession.signIn()
        val a = win(digital = true)
        val orderId = paid(a)
        val before = runBlocking { repo.wallet() }.balance
        ActivityScenario.launch(MainActivity::class.java).use {
            openOrder(a)
            click(DigitalStrings.Report, substring = false)
            waitForText(DigitalStrings.ReportReason)
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(" کد کار نمی‌کند ")
            // The counter counts what was typed, spaces included.
            waitForText(faDigits("16/1000"))
            click(DigitalStrings.ReportSubmit)
            waitForText(DigitalStrings.Disputed)
            assertEquals("disputed", runBlocking { repo.order(orderId) }.items[0].digital?.status)
            // Reported once per order.
            val again = runCatching { runBlocking { repo.dispute(orderId, "دوباره") } }.exceptionOrNull()
            assertEquals("قبلاً برای این سفارش گزارش مشکل ثبت شده است", again?.message)
            // The content was never revealed, so the operator refunds it.
            rule.waitUntil(15_000) { runBlocking { repo.order(orderId) }.items[0].digital?.resolution == "refunded" }
            assertEquals(before + runBlocking { repo.order(orderId) }.amount, runBlocking { repo.wallet() }.balance, 0.0)
        }
    }
}
