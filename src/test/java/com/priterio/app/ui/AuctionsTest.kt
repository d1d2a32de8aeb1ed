/*
 * Drives the signed-in app through the auction area while a second account (OtherUser) calls the
 * StandIn server's HTTP API directly, so the screens are checked against changes they did not
 * make. Most tests go through withAuction: it signs in, runs an optional repository setup,
 * launches MainActivity, then searches home for an auction number and opens it. The tests check
 * each step twice: through on-screen text (has, waitFor, tap), and by reading the result back
 * through TestSession's repository. The tests pair a search number such as 1009 with the
 * repository id "109" for the same auction.
 */
package com.priterio.app.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.StandIn
import com.priterio.app.TestSession
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The auction area through the app against the stand-in: detail, joining, bids, deals, resale. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class AuctionsTest {
    /**
     * An empty rule sets no content; each test launches MainActivity itself through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so every use calls TestSession.repo() again instead of keeping the instance from
     * construction.
     */
    private val repo get() = TestSession.repo()

    /** Another user of the stand-in, acting through its API directly. */
    private class OtherUser {
        // The StandIn.start() result is used as the server's base URL, and every path below is
        // joined onto "/api/".
        private val base = StandIn.start() + "/api/"
        private val http = OkHttpClient()
        // Stays null through the first two OTP calls, so they go out without an Authorization
        // header.
        private var token: String? = null

        // Signs in by OTP with a fresh mobile number and then deposits 1,000,000, so this user can
        // pay entry fees and bids in every test that uses it.
        init {
            val mobile = StandIn.newMobile()
            post("auth/otp/request", """{"identifier":"$mobile"}""")
            val auth = post("auth/otp/verify", """{"identifier":"$mobile","code":"${StandIn.code(mobile)}"}""")
            token = Json.parseToJsonElement(auth).jsonObject["accessToken"]!!.jsonPrimitive.content
            post("wallet/deposits", """{"amount":1000000}""")
        }

        fun post(path: String, body: String = "{}"): String {
            val request = Request.Builder().url(base + path).post(body.toRequestBody("application/json".toMediaType()))
            token?.let { request.header("Authorization", "Bearer $it") }
            // The body is read before the status check, so a non-2xx reply throws
            // IllegalStateException carrying the server's text; use closes the response either
            // way.
            return http.newCall(request.build()).execute().use { r -> r.body!!.string().also { check(r.isSuccessful) { it } } }
        }
    }

    /**
     * Checks once, without waiting, for any node whose text contains the given text.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(20_000) { has(text) }
    private fun waitGone(text: String) = rule.waitUntil(20_000) { !has(text) }
    /**
     * If nothing appears within 20 s, waitUntil throws; otherwise the first substring match is
     * returned.
     */
    private fun node(text: String): SemanticsNodeInteraction { waitFor(text); return rule.onAllNodesWithText(text, substring = true)[0] }
    /** Taps the node showing exactly [text], or else the first one containing it. */
    private fun tap(text: String) {
        waitFor(text)
        // An exact match is preferred because a substring match can hit a longer label first, e.g.
        // "ثبت پیشنهاد" inside "ثبت پیشنهاد مخفی".
        val exact = rule.onAllNodesWithText(text)
        (if (exact.fetchSemanticsNodes().isNotEmpty()) exact[0] else rule.onAllNodesWithText(text, substring = true)[0]).performClick()
    }
    /**
     * The first editable node on screen; every caller expects the field it means to be the only or
     * the first one.
     */
    private fun field() = rule.onAllNodes(hasSetTextAction())[0]

    /** Waits for a toast frame by frame, so that its timed bar does not run out at once. */
    private fun waitForToast(text: String, action: () -> Unit) {
        // With auto-advance off, waitUntil would not move the clock, so each poll below advances
        // it by exactly one frame.
        rule.mainClock.autoAdvance = false
        action()
        rule.waitUntil(20_000) { rule.mainClock.advanceTimeByFrame(); has(text) }
        rule.mainClock.autoAdvance = true
    }

    /** Finds auction number [number] with home's search and opens it. */
    private fun openAuction(number: Int, title: String) {
        // Types the number into home's search field, found through its label, before tapping the
        // result by title.
        node("نام کالا").performTextReplacement("$number")
        tap(title)
    }

    /** Signs in, starts the app on home and opens auction number [number]. */
    private fun withAuction(number: Int, title: String, setUp: suspend () -> Unit = {}, block: () -> Unit) {
        // Sign-in comes first so that setUp's repository calls act for the signed-in user; the
        // activity starts only after setUp, so the screen loads the state setUp made.
        TestSession.signIn()
        runBlocking { setUp() }
        ActivityScenario.launch(MainActivity::class.java).use {
            openAuction(number, title)
            block()
        }
    }

    @Test
    fun detailShowsTheAuctionAndFollowsItsRoom() {
        // Created before the activity starts, so its deposit is in place before it joins and bids.
        val other = OtherUser()
        withAuction(1009, "قهوه‌ساز اسپرسو") {
            // Organizer, quorum, share and the status sheet; the gallery opens full screen.
            waitFor("خانه سبز")
            waitFor("حد نصاب شرکت‌کننده")
            tap("وضعیت مزایده")
            waitFor("شماره مزایده")
            assertTrue(has(faDigits("1009")))
            tap("بستن")
            rule.onAllNodesWithContentDescription("قهوه‌ساز اسپرسو")[0].performClick()
            rule.onNodeWithContentDescription("بستن").performClick()
            // Another bidder joins and bids: the head count and the price move without a reload.
            val before = runBlocking { repo.auction("109") }
            other.post("auctions/109/attendance")
            waitFor(faDigits("${before.attendeesCount + 1} از 1"))
            other.post("auctions/109/bids")
            waitFor(formatToman(before.finishPrice + 50_000))
        }
        // A viewer of an auction that someone else ends sees the viewer's end dialog.
        ActivityScenario.launch(MainActivity::class.java).use {
            openAuction(1014, "دوچرخه کوهستان (هلندی)")
            waitFor("شرکت در مزایده")
            // On this Dutch auction, the other user's bid ends it, as the isClosed check below
            // confirms.
            other.post("auctions/114/attendance")
            other.post("auctions/114/bids")
            waitFor("مزایده به پایان رسید")
            assertTrue(runBlocking { repo.auction("114") }.isClosed)
        }
    }

    @Test
    fun joiningPaysTheFeeWithPromoOrTakesATicket() {
        withAuction(1007, "مزایده حضوری فرش دستباف", { repo.deposit(100_000.0) }) {
            // In person with a group ticket: the code is the way in, free of charge.
            tap("شرکت در مزایده")
            waitFor("کد بلیت گروهی")
            field().performTextReplacement("group-1007")
            tap("ثبت کد و شرکت")
            waitFor("بلیت شما: ")
            // The server stores the code in upper case although it was typed in lower case.
            assertEquals("GROUP-1007", runBlocking { repo.auction("107") }.ticketCode)
            // The group ticket took nothing: the 100,000 from setUp is untouched.
            assertEquals(100_000.0, runBlocking { repo.wallet() }.availableBalance, 0.0)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // A paid entry: the 50% promo halves the 20,000 fee taken from the wallet.
            openAuction(1009, "قهوه‌ساز اسپرسو")
            tap("شرکت در مزایده")
            field().performTextReplacement("ENTRY50")
            tap("پرداخت و شرکت")
            waitFor("ثبت‌نام شما در این مزایده انجام شد")
            assertTrue(runBlocking { repo.auction("109") }.isAttended)
            // 100,000 − (20,000 × 50%) = 90,000.
            assertEquals(90_000.0, runBlocking { repo.wallet() }.availableBalance, 0.0)
            tap("مشاهده مزایده")
            waitFor("ثبت پیشنهاد")
        }
    }

    @Test
    fun aShortfallSendsToDepositThenToCoins() {
        // Nothing is deposited, so the money check fails first.
        withAuction(1005, "جاروبرقی بی‌سیم") {
            // 150,000 toman + 5 coins: without money the wallet is the place to go first.
            tap("شرکت در مزایده")
            waitFor("موجودی کافی نیست")
            tap("پرداخت و شرکت")
            // The sheet goes away, because the tap led elsewhere rather than joining; the next
            // line confirms no entry was made.
            waitGone("پرداخت و شرکت")
            assertFalse(runBlocking { repo.auction("105") }.isAttended)
        }
        // 200,000 covers the 150,000 fee, leaving coins as the only shortfall for the second
        // launch.
        runBlocking { repo.deposit(200_000.0) }
        ActivityScenario.launch(MainActivity::class.java).use {
            openAuction(1005, "جاروبرقی بی‌سیم")
            tap("شرکت در مزایده")
            waitFor("سکه کافی نیست")
            tap("پرداخت و شرکت")
            waitGone("پرداخت و شرکت")
            // The coin check runs before the request: nothing was taken.
            assertEquals(200_000.0, runBlocking { repo.wallet() }.availableBalance, 0.0)
        }
    }

    @Test
    fun biddingRaisesTheStepAndTheTopBidderCannotOutbidThemself() {
        // Joining in setUp means the detail screen opens straight on the bid button.
        withAuction(1009, "قهوه‌ساز اسپرسو", { repo.deposit(100_000.0); repo.attend("109") }) {
            val before = runBlocking { repo.auction("109") }.finishPrice
            tap("ثبت پیشنهاد")
            // One bid raises the price by the 50,000 step, e.g. 200,000 → 250,000.
            waitFor(formatToman(before + 50_000))
            assertEquals(before + 50_000, runBlocking { repo.auction("109") }.finishPrice, 0.0)
            // The refusal shows as a toast.
            waitForToast("بالاترین پیشنهاد همین حالا از آن شماست") { tap("ثبت پیشنهاد") }
        }
    }

    @Test
    fun hiddenBidsShowInTheHistoryAndCanBeEditedAndRevealed() {
        withAuction(1004, "کارت هدیه ۱ میلیون تومانی", { repo.deposit(100_000.0) }) {
            // autoReveal online is a free one-tap join.
            tap("شرکت در مزایده")
            waitFor("مبلغ پیشنهاد مخفی")
            // Typed as plain digits; the history shows the amount as formatToman renders it.
            field().performTextReplacement("600000")
            waitForToast("پیشنهاد شما ثبت شد") { tap("ثبت پیشنهاد مخفی") }
            tap("پیشنهادهای من")
            waitFor(formatToman(600_000.0))
            tap("ویرایش پیشنهاد")
            field().performTextReplacement("650000")
            tap("ذخیره پیشنهاد")
            waitFor(formatToman(650_000.0))
            // first throws if no bid has the edited price, so this also checks that the edit
            // reached the server.
            val bid = runBlocking { repo.bids("104") }.first { it.price == 650_000.0 }
            assertFalse(bid.isRevealed)
            tap("آشکار کردن پیشنهاد")
            waitFor("پیشنهاد شما آشکار شد")
            // The same bid, looked up by id, is now revealed.
            assertTrue(runBlocking { repo.bids("104") }.first { it.id == bid.id }.isRevealed)
        }
    }

    @Test
    fun theShopDropsADealAsSoonAsItIsSold() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("فروشگاه")
            waitFor("گوشی موبایل آیفون")
            // The deal is bought while the shop list is on screen; the next wait checks that the
            // list drops it without a reload.
            OtherUser().post("auctions/d_202/purchases")
            waitGone("گوشی موبایل آیفون")
            assertFalse(runBlocking { repo.deals() }.items.any { it.id == "d_202" })
        }
    }

    @Test
    fun buyingADealReservesItAndGoesOnToCheckout() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("فروشگاه")
            tap("تلویزیون ۵۵ اینچ (واگذاری)")
            tap("خرید این آگهی")
            // Goods 28,000,000 plus the seller's 2,000,000 premium.
            waitFor(formatToman(30_000_000.0))
            tap("خرید آگهی")
            // The deal page, whose button would now read "ادامه خرید", gives way to checkout.
            rule.waitUntil(20_000) { !has("خرید آگهی") && !has("ادامه خرید") }
            val deal = runBlocking { repo.auction("d_201") }
            // Buying reserves the deal: the buyer is its winner and it is closed.
            assertTrue(deal.isWinner && deal.isClosed)
        }
    }

    @Test
    fun takingADutchPriceWinsAndTheWinCanBeListedForResale() {
        withAuction(1015, "اسکوتر برقی (هلندی)", { repo.deposit(100_000.0); repo.attend("115") }) {
            tap("خرید به قیمت")
            waitFor("تبریک! برنده مزایده شدید")
            assertTrue(runBlocking { repo.auction("115") }.run { isClosed && isWinner })
            Espresso.pressBack()
            tap("واگذاری حق خرید")
            val won = runBlocking { repo.auction("115") }
            // The resale form shows the price at which the auction closed.
            waitFor(formatToman(won.finishPrice))
            // The closed price plus the premium may not pass the market price.
            field().performTextReplacement("${(30_000_000 - won.finishPrice + 1).toLong()}")
            node("ثبت آگهی").assertIsNotEnabled()
            // A premium of 1,000,000 keeps the total under 30,000,000, so the button becomes
            // enabled.
            field().performTextReplacement("1000000")
            tap("ثبت آگهی")
            waitFor("برنده شدید")
            // single fails unless exactly one deal's title starts with the auction's name.
            val deal = runBlocking { repo.deals() }.items.single { it.title.startsWith("اسکوتر برقی") }
            // The listing keeps the premium as dealPrice and the won price as goodsPrice.
            assertEquals(1_000_000.0, deal.dealPrice, 0.0)
            assertEquals(won.finishPrice, deal.goodsPrice, 0.0)
            assertTrue(runBlocking { repo.auction("115") }.isFinished)
        }
    }
}
