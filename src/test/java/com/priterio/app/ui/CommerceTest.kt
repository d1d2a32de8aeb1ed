/*
 * Drives the commerce screens end to end through MainActivity, mixing taps with direct calls on
 * TestSession's repository that set state up and check the outcome. Each flow signs in, wins a
 * live free-entry dutch auction through the repository, and often pays it before the activity
 * starts. The UI then reaches the item through home's search or the account's orders list, and the
 * test asserts on visible text and on what the repository reports. Waits poll the semantics tree
 * for up to 15 seconds because screens load asynchronously. One test instead renders the timeline
 * component alone in a bare ComponentActivity.
 */
package com.priterio.app.ui

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.height
import com.priterio.designsystem.PriterioTheme
import com.priterio.designsystem.component.MzTimeline
import com.priterio.designsystem.component.MzTimelineItem
import com.priterio.designsystem.component.MzTimelineState
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.TestSession
import com.priterio.app.data.AddressBody
import com.priterio.app.data.Auction
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The commerce area through MainActivity: cart, checkout, payment, orders, digital items, tracking. */
@RunWith(AndroidJUnit4::class)
class CommerceTest {
    /**
     * The empty rule launches no activity itself; each test starts one with ActivityScenario, and
     * the rule then reaches whatever Compose content that activity sets.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so TestSession is asked on every access rather than once when the class is built.
     */
    private val repo get() = TestSession.repo()

    /**
     * Substring matching lets a label match inside a longer line; with present false it waits for
     * every match to disappear, and it fails after 15 seconds either way.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

    private fun click(text: String, substring: Boolean = true) {
        waitForText(text)
        // performScrollTo throws when the node has no scrollable parent, so it is tried inside
        // runCatching and the click happens either way.
        rule.onAllNodesWithText(text, substring).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Wins a free-entry dutch auction of the seed at its current price: it goes to the cart. */
    private fun win(digital: Boolean, disputable: Boolean = true): Auction = runBlocking {
        // first throws when the seed holds no match, failing the test during setup. A zero attend
        // price keeps attending free; disputeEnabled is compared only for digital items, so
        // disputable is ignored for physical ones.
        val a = repo.openAuctions(status = "live").items.first {
            it.type == "dutch" && it.bidConfig.attendPrice == 0.0 && isDigital(it) == digital &&
                (!digital || it.disputeEnabled == disputable)
        }
        // Attends before bidding; the auction is then read again so the caller gets its state
        // after the win, not the pre-bid copy.
        repo.attend(a.id)
        repo.bid(a.id, null)
        repo.auction(a.id)
    }

    /** Pays a won item from a funded wallet and waits until the operator hands digital content over. */
    private fun paid(a: Auction): String = runBlocking {
        // 5,000,000 is deposited first so the checkout is covered.
        repo.deposit(5_000_000.0)
        val orderId = repo.checkout(a.id)
        // Only the first item is checked because a checkout covers one auction; digital content is
        // polled every 200 ms until its status is "delivered".
        if (isDigital(a)) while (repo.order(orderId).items[0].digital?.status != "delivered") Thread.sleep(200)
        orderId
    }

    /** Finds the won [a] with home's search among the finished auctions and opens it. */
    private fun openAuction(a: Auction) {
        // Waits for the search field's hint so the field exists before typing.
        waitForText("نام کالا")
        // The first text field is taken as the search box. A won auction has ended, so the
        // finished filter is chosen before opening it by title.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("${a.displayNumber}")
        click("پایان\u200cیافته")
        click(a.title)
    }

    /**
     * The system back, used here to leave the deposit screen and return to checkout.
     */
    private fun back() = Espresso.pressBack()

    /** The confirm button of the open dialog. */
    private fun confirm() {
        // The dialog appears only after the tap that opens it, so its "mz-confirm" button is
        // awaited before clicking.
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("mz-confirm").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("mz-confirm").performClick()
    }

    /**
     * Goes through the account tab's orders list and picks the order row by the auction's title.
     */
    private fun openOrder(a: Auction) {
        click("حساب من")
        click("سفارش‌ها")
        click(a.title)
    }

    /**
     * A physical win shows its purchase deadline in the cart. Removing it confirms with the
     * message from cartRemoveMessage; afterwards the cart is empty and a deal listing exists whose
     * title is the auction title plus a suffix.
     */
    @Test
    fun cartShowsAWinWithItsDeadlineAndRemovingItListsItAsADeal() {
        TestSession.signIn()
        val a = win(digital = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            openAuction(a)
            click("سبد خرید")
            waitForText("مهلت خرید:")
            click("حذف از سبد")
            // The expected dialog text is built by the same cartRemoveMessage the screen uses, so
            // both agree for a physical item.
            waitForText(cartRemoveMessage(a))
            confirm()
            waitForText("سبد خرید شما خالی است")
            assertTrue(runBlocking { repo.cart() }.items.isEmpty())
            assertTrue(runBlocking { repo.deals() }.items.any { it.title == "${a.title} (واگذاری)" })
        }
    }

    @Test
    fun checkoutTakesAnAddressAndTheTermsThenPaysWithAPromoAfterAShortfall() {
        TestSession.signIn()
        val a = win(digital = false)
        // The address is stored through the repository before launch so the picker has one entry
        // to choose.
        runBlocking { repo.saveAddress(null, AddressBody("سارا", "احمدی", "09121234567", "تهران", "تهران", "خیابان آزادی، پلاک ۱۰", "1234567890")) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openAuction(a)
            click("سبد خرید")
            click("ادامه خرید")
            waitForText("زمان ارسال")
            // The terms alone do not let a physical item on without an address.
            click("قوانین و شرایط خرید")
            // After only the terms are accepted, the button stays disabled because a physical item
            // also needs an address.
            rule.onNodeWithText("ادامه و پرداخت").assertIsNotEnabled()
            click("انتخاب نشانی")
            click("سارا احمدی")
            waitForText("خیابان آزادی")
            click("ادامه و پرداخت")
            // The wallet is empty: paying sends the user to deposit.
            click("پرداخت از کیف پول")
            confirm()
            // The empty wallet leads to the deposit screen; back returns to checkout, and the
            // money is then added through the repository rather than the UI.
            waitForText("پرداخت آنلاین")
            back()
            runBlocking { repo.deposit(5_000_000.0) }
            // The code is typed with outer spaces; the discounted total that follows shows it was
            // still accepted.
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(" off10 ")
            click("اعمال کد تخفیف")
            // A tenth off the finish price: a finishPrice of 100,000 gives 10,000 off and an
            // awaited total of 90,000, formatted by formatToman.
            val discount = a.finishPrice / 10
            waitForText(formatToman(a.finishPrice - discount))
            click("پرداخت از کیف پول")
            confirm()
            // A physical item goes on to its tracking.
            waitForText("پیگیری سفارش")
            // single() fails unless the session has exactly one order, so the failed shortfall
            // attempt left no order behind.
            val order = runBlocking { repo.orders() }.single()
            assertEquals("approved", order.status)
            assertEquals(a.finishPrice - discount, order.amount, 0.0)
            // The balance dropped by exactly the charged amount from the 5,000,000 deposit; a
            // delta of 0.0 demands exact equality.
            assertEquals(5_000_000.0 - order.amount, runBlocking { repo.wallet() }.balance, 0.0)
            // A paid item is not paid twice.
            val again = runCatching { runBlocking { repo.checkout(a.id) } }.exceptionOrNull()
            // runCatching turns the repeated checkout's throw into a value, so its message can be
            // compared.
            assertEquals("این سفارش قبلاً پرداخت شده است.", again?.message)
        }
    }

    @Test
    fun paymentOfADigitalItemNeedsOnlyTheTermsAndOpensItsOrder() {
        TestSession.signIn()
        // A digital auction with disputes off is chosen, so the report action must be absent
        // later.
        val a = win(digital = true, disputable = false)
        runBlocking { repo.deposit(1_000_000.0) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openAuction(a)
            click("پرداخت و خرید")
            click("قوانین و شرایط خرید")
            // A digital checkout shows no delivery-address section.
            waitForText("نشانی تحویل", present = false)
            click("ادامه و پرداخت")
            click("پرداخت از کیف پول")
            confirm()
            // A paid digital item opens its order detail, not tracking.
            waitForText("جزئیات سفارش")
            waitForText(DigitalStrings.Ready)
            assertTrue(runBlocking { repo.auction(a.id) }.isPaid)
            // This item takes no problem reports.
            waitForText(DigitalStrings.Report, present = false)
            val orderId = runBlocking { repo.orders() }.single().id
            val refused = runCatching { runBlocking { repo.dispute(orderId, "کار نمی‌کند") } }.exceptionOrNull()
            // The repository refuses a dispute on an auction without disputes, with this message.
            assertEquals("گزارش مشکل برای این مزایده فعال نیست", refused?.message)
        }
    }

    @Test
    fun trackingShowsTheStepsAndFollowsAnItemUpWithSupport() {
        TestSession.signIn()
        val a = win(digital = false)
        val orderId = paid(a)
        ActivityScenario.launch(MainActivity::class.java).use {
            openOrder(a)
            click("پیگیری ارسال")
            // Just paid: the order is being prepared, its delivery code aside.
            rule.waitUntil(15_000) { rule.onAllNodesWithTag("mz-tl-current-title").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithTag("mz-tl-current-title").assertTextEquals("آماده‌سازی")
            // The delivery code is shown in Persian digits, so faDigits converts the repository's
            // value before matching.
            waitForText(faDigits(runBlocking { repo.order(orderId) }.deliveryCode))
            // No open ticket about the order: a new one about this item.
            click("پیگیری با پشتیبانی")
            // The form is about this order and item; its subject names the item.
            waitForText("تیکت جدید")
            waitForText("پیگیری «")
            // Index 1 takes the form's second text field for the message.
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("بسته هنوز نرسیده است")
            click("ثبت تیکت")
            // The typed text is in the form too: the thread is reached once the form has left.
            waitForText("تیکت جدید", present = false)
            waitForText("بسته هنوز نرسیده است")
            val ticket = runBlocking { repo.tickets() }.single()
            // The ticket ties back to the order and the item: category "order", the order's id and
            // the auction's id.
            assertEquals(listOf("order", orderId, a.id), listOf(ticket.category, ticket.orderId, ticket.auctionId))
            // The thread's own back arrow (the system back races the form's removal here).
            rule.onAllNodesWithContentDescription("بازگشت").onFirst().performClick()
            // With one open, the same button opens it.
            click("پیگیری با پشتیبانی")
            // Seeing this ticket's subject shows the button opened the existing thread rather than
            // a new form.
            waitForText(ticket.subject)
            rule.onAllNodesWithContentDescription("بازگشت").onFirst().performClick()
            // From tracking, this button leads back to the order's detail screen.
            click("مشاهده سفارش")
            waitForText("جزئیات سفارش")
        }
    }

    @Test
    fun aTimelineRowInABoundedColumnIsAsTallAsItsContent() {
        // A plain ComponentActivity measures MzTimeline alone, outside the app's screens.
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                activity.setContent {
                    PriterioTheme {
                        Column(Modifier.fillMaxSize()) {
                            // One done row with a subtitle and one upcoming row; the done row
                            // carries the tag "mz-tl-done".
                            MzTimeline(listOf(MzTimelineItem("ثبت سفارش", "امروز", MzTimelineState.Done), MzTimelineItem("تحویل", state = MzTimelineState.Upcoming)))
                        }
                    }
                }
            }
            // The connector does not stretch the first row down the screen.
            assertTrue(rule.onNodeWithTag("mz-tl-done").getBoundsInRoot().height < 100.dp)
        }
    }

    @Test
    fun ordersListOpensAnOrderWhoseDigitalContentIsRevealedAndCopied() {
        TestSession.signIn()
        val a = win(digital = true)
        val orderId = paid(a)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openOrder(a)
            // The order number appears on the detail screen in Persian digits.
            waitForText(faDigits(orderId))
            waitForText(DigitalStrings.Ready)
            click(DigitalStrings.Reveal)
            // The content is read from the repository to know what text should appear once
            // revealed.
            val payload = runBlocking { repo.digitalContent(orderId) }.payload
            waitForText(payload)
            click(DigitalStrings.Copy)
            waitForText(DigitalStrings.Copied)
            // onActivity runs on the main thread; the clipboard's first item must hold the payload
            // text.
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
        // The balance after payment, so the refund is measured against it.
        val before = runBlocking { repo.wallet() }.balance
        ActivityScenario.launch(MainActivity::class.java).use {
            openOrder(a)
            // Exact matching clicks only a node whose whole text is the report label, not one that
            // merely contains it.
            click(DigitalStrings.Report, substring = false)
            waitForText(DigitalStrings.ReportReason)
            // One space on each side: the raw text is 16 characters counting the joiner inside the
            // last word, so the counter shows 16/1000.
            rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(" کد کار نمی‌کند ")
            // The counter counts what was typed, spaces included.
            waitForText(faDigits("16/1000"))
            click(DigitalStrings.ReportSubmit)
            waitForText(DigitalStrings.Disputed)
            // The repository shows the digital line as "disputed" once the report is submitted.
            assertEquals("disputed", runBlocking { repo.order(orderId) }.items[0].digital?.status)
            // Reported once per order.
            val again = runCatching { runBlocking { repo.dispute(orderId, "دوباره") } }.exceptionOrNull()
            assertEquals("قبلاً برای این سفارش گزارش مشکل ثبت شده است", again?.message)
            // The content was never revealed, so the operator refunds it.
            rule.waitUntil(15_000) { runBlocking { repo.order(orderId) }.items[0].digital?.resolution == "refunded" }
            // Once refunded, the balance equals its value before the report plus the order's
            // amount.
            assertEquals(before + runBlocking { repo.order(orderId) }.amount, runBlocking { repo.wallet() }.balance, 0.0)
        }
    }
}
