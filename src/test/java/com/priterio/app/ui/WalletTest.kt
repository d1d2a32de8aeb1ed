/*
 * Runs wallet scenarios through MainActivity under Robolectric. Each test is prepared by start(),
 * which signs in, optionally verifies KYC, deposits funds and runs setup through the repository,
 * then launches the app and opens the wallet and an optional sub-page. Assertions read both the
 * screen, through substring text waits, and the repository's wallet, withdrawals and bank
 * accounts. Reviews finish on the backend's own schedule, so eventually() polls. Unlike
 * SupportTest's version, it returns the last read instead of throwing, which leaves the check to
 * the caller's assertion.
 */
package com.priterio.app.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.TestSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The wallet's jobs through MainActivity against the stand-in. */
@RunWith(AndroidJUnit4::class)
class WalletTest {
    companion object {
        /**
         * A card number that BankValidation accepts; its last four digits appear in the bank
         * account label.
         */
        const val CARD = "6037991234567810"
        /**
         * The 24 IBAN digits without the IR prefix; the form takes them as typed, while
         * addBankAccount receives them with IR added.
         */
        const val IBAN_DIGITS = "050170000000123456789012"
    }

    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so it reads the repository of whichever session signIn() last started.
     */
    private val repo get() = TestSession.repo()

    /** A new user, KYC done, [funds] deposited, [setup] run; the app started, the wallet opened from the account tab and [link] from there. */
    private fun start(funds: Double = 0.0, kyc: Boolean = true, link: String? = null, setup: suspend () -> Unit = {}): ActivityScenario<MainActivity> {
        // Everything the wallet shows is set up before launch, so the screen loads it on first
        // display.
        TestSession.signIn()
        runBlocking {
            if (kyc) repo.verifyKyc("0499370899", "1990-03-21")
            if (funds > 0) repo.deposit(funds)
            setup()
        }
        // The scenario is returned still open, and callers close it with use.
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click("حساب من")
        click("کیف پول")
        waitFor("موجودی قابل استفاده")
        link?.let { click(it) }
        return scenario
    }

    /**
     * Throws once the timeout passes, 10 seconds by default.
     */
    private fun waitFor(text: String, timeout: Long = 10_000) =
        rule.waitUntil(timeout) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) {
        waitFor(text)
        // Waits first so a screen that is still loading does not fail the click. It then takes the
        // first match, because a label can appear more than once.
        rule.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Replaces the text rather than appending, so typing twice into one field leaves only the new
     * value.
     */
    private fun type(field: Int, text: String) =
        rule.onAllNodes(hasSetTextAction())[field].apply { runCatching { performScrollTo() } }.performTextReplacement(text)

    /** Waits for the stand-in's own clock (an operator's review) to move a state. */
    private fun <T> eventually(read: suspend () -> T, done: (T) -> Boolean): T = runBlocking {
        // 60 tries at 200 ms, about 12 seconds. After that the last read is returned even if done
        // never held.
        repeat(60) { read().let { if (done(it)) return@runBlocking it }; Thread.sleep(200) }
        read()
    }

    private suspend fun verifiedAccount(card: String = CARD, iban: String = IBAN_DIGITS) {
        // Adds the card and prefixed IBAN, then waits for that id to be verified, so the
        // withdrawal page finds an account ready.
        val id = repo.addBankAccount(card, "IR$iban", "").id
        eventually({ repo.bankAccounts() }) { list -> list.any { it.id == id && it.status == "verified" } }
    }

    @Test
    fun walletShowsTheBalancesAndRedeemsAPromoCodeOnce() {
        // 200,000 is deposited before launch. The promo code, typed padded and in lower case, adds
        // 50,000, bringing the balance to 250,000.
        start(funds = 200_000.0).use {
            waitFor("۲۰۰٬۰۰۰ تومان")
            waitFor(runBlocking { repo.wallet().walletAddress })
            type(0, " welcome ")
            click("ثبت کد")
            waitFor("۵۰٬۰۰۰ تومان به کیف پول اضافه شد")
            waitFor("۲۵۰٬۰۰۰ تومان")
            assertEquals(250_000.0, runBlocking { repo.wallet().balance }, 0.0)
            // The code is cleared on success; typed again, the stand-in refuses it.
            type(0, "WELCOME")
            click("ثبت کد")
            waitFor("این کد را قبلاً استفاده کرده‌اید")
            // The unchanged balance proves the second redemption added nothing.
            assertEquals(250_000.0, runBlocking { repo.wallet().balance }, 0.0)
        }
    }

    @Test
    fun pullingDownShowsTheBalanceChangedElsewhere() {
        // The extra 50,000 is deposited after 100,000 is already shown, so only the swipe-down
        // refresh can bring 150,000 onto the screen.
        start(funds = 100_000.0).use {
            waitFor("۱۰۰٬۰۰۰ تومان")
            runBlocking { repo.deposit(50_000.0) }
            rule.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            waitFor("۱۵۰٬۰۰۰ تومان")
        }
    }

    @Test
    fun gatewayDepositOpensTheBrowserAndShowsThePaidResult() {
        // Starts without KYC so that the first payment is refused. The amount is typed in Persian
        // digits for 150000.
        start(kyc = false, link = "افزایش موجودی").use {
            waitFor("زرین‌پال")
            type(0, "۱۵۰۰۰۰")
            click("پرداخت")
            // Rial deposits need KYC first.
            waitFor("ابتدا احراز هویت را کامل کنید")
            runBlocking { repo.verifyKyc("0499370899", "1990-03-21") }
            click("پرداخت")
            waitFor("درگاه باز شد")
            // Robolectric keeps activities started by the app instead of opening them; the newest
            // one is taken as the browser intent carrying the gateway URL.
            val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // What the browser would do: open the gateway page and follow its pay link.
            val page = URL(intent.dataString)
            // The confirm link is the first href in the page's HTML that ends in /confirm,
            // resolved against the page URL below.
            val confirm = Regex("href=\"([^\"]+/confirm)\"").find(page.readText())!!.groupValues[1]
            URL(page, confirm).readText()
            waitFor("پرداخت شد")
            waitFor("۱۵۰٬۰۰۰ تومان")
            assertEquals(150_000.0, runBlocking { repo.wallet().balance }, 0.0)
            // Following the link again does not pay twice.
            URL(page, confirm).readText()
            assertEquals(150_000.0, runBlocking { repo.wallet().balance }, 0.0)
        }
    }

    @Test
    fun cardTransferIsCreditedOnApprovalAndTheDirectDepositAtOnce() {
        // Starts with no funds. The 100,000 card transfer is credited only after approval, then
        // the direct deposit raises the balance from 100,000 to 200,000 at once.
        start(link = "افزایش موجودی").use {
            waitFor("کارت به کارت")
            type(0, "100000")
            type(1, "کارت ۱۲۳۴")
            click("ثبت واریز کارت به کارت")
            waitFor("پس از تأیید مدیر شارژ می")
            // The result is not checked here, but the 200,000 assertion below fails if the
            // approval never came.
            eventually({ repo.wallet().balance }) { it == 100_000.0 }
            click("واریز مستقیم")
            waitFor("واریز انجام شد")
            waitFor("۲۰۰٬۰۰۰ تومان")
            assertEquals(200_000.0, runBlocking { repo.wallet().balance }, 0.0)
        }
    }

    @Test
    fun withdrawalHoldsTheAmountUntilTheReviewPaysIt() {
        // 300,000 is deposited and a verified bank account is prepared before launch.
        start(funds = 300_000.0, setup = { verifiedAccount() }, link = "برداشت").use {
            waitFor("بانک ملی ۷۸۱۰")
            type(0, "10000")
            click("ثبت درخواست برداشت")
            // 10,000 is below the 50,000 minimum, so the screen refuses the request.
            waitFor("حداقل مبلغ برداشت ۵۰٬۰۰۰ تومان است")
            type(0, "100000")
            click("ثبت درخواست برداشت")
            waitFor("درخواست برداشت ۱۰۰٬۰۰۰ تومان ثبت شد")
            // Holding 100,000 leaves 200,000 shown as available before any payout.
            waitFor("۲۰۰٬۰۰۰ تومان")
            waitFor("در انتظار بررسی")
            val paid = eventually({ repo.withdrawals().single() }) { it.status == "paid" }
            assertEquals(CARD, paid.bankAccount?.cardNumber)
            val wallet = runBlocking { repo.wallet() }
            // Once the withdrawal is paid, the balance stays at 200,000 and the locked part
            // returns to zero, so the held amount left the wallet.
            assertEquals(200_000.0, wallet.balance, 0.0)
            assertEquals(0.0, wallet.lockedBalance, 0.0)
            // The payout's receipt names the bank and its tracking code.
            click("تراکنش‌ها")
            click("برداشت به حساب بانکی")
            waitFor("بانک مقصد")
            // The tracking code is passed through faDigits before matching it against the receipt
            // text.
            waitFor(faDigits(paid.trackingCode))
        }
    }

    @Test
    fun bankAccountsAreCheckedAddedMadeDefaultAndDeleted() {
        // An invalid card or IBAN shows an error as it is typed. The first saved account becomes
        // the default; a second one is then made default, and one account is deleted.
        start(link = "حساب‌های بانکی").use {
            waitFor("هنوز حساب بانکی ثبت نکرده‌اید.")
            type(0, "6037991234567811")
            waitFor("شماره کارت معتبر نیست")
            rule.onNodeWithText("ثبت حساب").assertIsNotEnabled()
            type(0, CARD)
            type(1, "050170000000123456789013")
            waitFor("شماره شبا معتبر نیست")
            type(1, IBAN_DIGITS)
            click("ثبت حساب")
            waitFor("بانک ملی")
            val first = runBlocking { repo.bankAccounts() }.single()
            // The IBAN is stored with the IR prefix even though only the digits were typed.
            assertEquals("IR$IBAN_DIGITS", first.iban)
            assertTrue(first.isDefault)
            type(0, "6104339876543210")
            type(1, "900120000000987654321098")
            click("ثبت حساب")
            waitFor("بانک ملت")
            click("پیش‌فرض شود")
            // single with a predicate throws unless exactly one account is default, which fails
            // the test at once instead of waiting.
            eventually({ repo.bankAccounts() }) { list -> list.single { it.isDefault }.cardNumber == "6104339876543210" }
            // Clicks the first delete label on screen; the assertion below shows this removed the
            // first account, leaving the 6104 card.
            click("حذف")
            waitFor("حساب حذف شد")
            assertEquals(listOf("6104339876543210"), runBlocking { repo.bankAccounts() }.map { it.cardNumber })
        }
    }

    @Test
    fun aTransactionOpensItsReceipt() {
        // The 120,000 deposit appears as a top-up row, and its receipt shows the amount with a
        // plus sign.
        start(funds = 120_000.0, link = "همه تراکنش‌ها").use {
            click("شارژ کیف پول")
            waitFor("رسید تراکنش")
            waitFor("+۱۲۰٬۰۰۰ تومان")
            waitFor("واریز به کیف پول")
        }
    }

    @Test
    fun moneyIsConvertedToWholeCoinsAboveTheMinimum() {
        start(funds = 50_000.0, link = "سکه: تبدیل و انتقال").use {
            waitFor("هر سکه")
            // 5000 is below the minimum, so convert stays disabled. 25500 buys 25 whole coins for
            // 25,000, leaving 25,000 of the 50,000 as money; the remaining 500 is not converted.
            type(0, "5000")
            rule.onNodeWithText("تبدیل").assertIsNotEnabled()
            type(0, "25500")
            click("تبدیل")
            waitFor("تبدیل به سکه انجام شد.")
            val wallet = runBlocking { repo.wallet() }
            assertEquals(25.0, wallet.coinBalance, 0.0)
            assertEquals(25_000.0, wallet.balance, 0.0)
        }
    }

    @Test
    fun coinsAreSentToAnotherWalletWithTheFee() {
        TestSession.signIn()
        // Reads the first user's wallet address. start() then signs in a new user, so the coins go
        // to that earlier wallet.
        val to = runBlocking { repo.wallet().walletAddress }
        // Converting 20,000 gives the sender 20 coins. Sending 10 is shown as 11 with the fee,
        // which leaves the 9 asserted below.
        start(funds = 20_000.0, setup = { repo.convertCoin(20_000.0) }, link = "سکه: تبدیل و انتقال").use {
            click("انتقال سکه")
            // Typed loosely: lower case, spaced; the address is normalized before the lookup.
            type(0, to.lowercase().chunked(4).joinToString(" "))
            waitFor("گیرنده:")
            type(1, "10")
            waitFor("۱۱ سکه")
            click("انتقال")
            waitFor("۱۰ سکه به")
            assertEquals(9.0, runBlocking { repo.wallet().coinBalance }, 0.0)
            // Typing the sender's own address makes the screen refuse the transfer and disable its
            // button.
            type(0, runBlocking { repo.wallet().walletAddress })
            waitFor("این آدرس کیف پول خودتان است.")
            rule.onNodeWithText("انتقال").assertIsNotEnabled()
        }
    }
}
