/*
 * Covers home and its tabs, notices, campaigns and the route-only screens, with each test driving
 * the UI and then checking the result through the signed-in repository. Most tests launch
 * MainActivity as is. launchRoutes instead replaces its content with PriterioAppContent on a
 * NavHostController the test keeps in nav, so open() can jump to business and content routes that
 * are otherwise reached only from other screens. Campaign tests first make real progress through
 * joinThreeAuctionsAndClaimTheFirstBid.
 */
package com.priterio.app.ui

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.PriterioApplication
import com.priterio.app.TestSession
import com.priterio.app.data.sessionDataStore
import com.priterio.designsystem.PriterioTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Home cards, the saved and mine tabs, notices, campaigns, business profiles and content pages. */
@RunWith(AndroidJUnit4::class)
class BrowseTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val repo get() = TestSession.repo()
    /**
     * Set only inside launchRoutes' composition; calling open() outside launchRoutes throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nav: NavHostController

    /**
     * With present = false, this waits for the text to disappear instead.
     */
    private fun waitForText(text: String, present: Boolean = true) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present }

    private fun waitForIcon(label: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }

    private fun launch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { block() }

    /** A tab of the bottom bar, by its label (the icon carries it as its description). */
    private fun tab(label: String) {
        // onNodeWithContentDescription fails unless exactly one node carries the label;
        // waitForIdle lets the new tab settle before the next step.
        rule.onNodeWithContentDescription(label).performClick()
        rule.waitForIdle()
    }

    /**
     * Requiring a click action picks the button over plain text with the same words; onNode still
     * needs exactly one such node.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction())

    /**
     * The routes as PriterioAppContent joins them, on a controller the test holds, for the screens
     * whose way in (account, auction detail) is another area's screen.
     */
    private fun launchRoutes(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        scenario.onActivity { activity ->
            val container = (activity.application as PriterioApplication).container
            // Replaces the content MainActivity set, under the same theme and repository local as
            // PriterioAppContent expects.
            activity.setContent {
                PriterioTheme {
                    CompositionLocalProvider(LocalRepository provides container.repository) {
                        nav = rememberNavController()
                        Box { PriterioAppContent(nav, viewModel { GateViewModel(container) }, null, container.repository) }
                    }
                }
            }
        }
        // Composition must finish first so that nav is assigned before block calls open().
        rule.waitForIdle()
        block()
    }

    /**
     * navigate runs on the UI thread through runOnUiThread.
     */
    private fun open(route: String) = rule.runOnUiThread { nav.navigate(route) }

    /** Real activity for campaign progress: three entries (c1's goal) and one bid (c2's, claimed). */
    private fun joinThreeAuctionsAndClaimTheFirstBid() = runBlocking {
        // 200,000 covers the three entries; per the wallet check below, they cost 90,000 together.
        repo.deposit(200_000.0)
        listOf("109", "101", "103").forEach { repo.attend(it) }
        repo.bid("109", null)
        repo.claimCampaign("c2")
    }

    @Test
    fun savingFromAHomeCardShowsInTheSavedTabWhereItIsUnsaved() {
        TestSession.signIn()
        launch {
            waitForIcon("نشان کردن")
            // The first card's save icon, scrolled into view before the tap.
            rule.onAllNodesWithContentDescription("نشان کردن")[0].performScrollTo().performClick()
            waitForIcon("حذف نشان")
            // single also checks that exactly one item was saved.
            val saved = runBlocking { repo.saved().items }.single()
            tab("نشان‌شده‌ها")
            waitForText(saved.title)
            // Unsaving from the saved tab leaves its empty state, and the server's list is empty
            // too.
            rule.onNodeWithContentDescription("حذف نشان").performClick()
            waitForText("نشان نکرده")
            assertTrue(runBlocking { repo.saved().items }.isEmpty())
        }
    }

    @Test
    fun aGuestIsAskedToSignInForTheSavedTabAndSentToLoginWhenSaving() {
        // Logged out, the app runs as a guest.
        runBlocking { repo.logout() }
        launch {
            rule.onNodeWithText("×").performClick()
            waitForIcon("نشان کردن")
            tab("نشان‌شده‌ها")
            waitForText("ورود / ثبت‌نام")
            button("فعلاً مشاهده می‌کنم").performClick()
            waitForIcon("نشان کردن")
            rule.onAllNodesWithContentDescription("نشان کردن")[0].performScrollTo().performClick()
            // Saving as a guest leads to the login screen's welcome text.
            waitForText("به مزایدو خوش آمدید.")
        }
    }

    @Test
    fun mineTabListsTheAuctionsTheUserJoined() {
        TestSession.signIn()
        launch {
            tab("مزایده‌های من")
            // The empty state comes before joining; after the join, leaving for home and coming
            // back reloads the list.
            waitForText("شرکت نکرده")
            runBlocking { repo.deposit(50_000.0); repo.attend("109") }
            tab("خانه")
            waitForText("آگهی‌های واگذاری")
            tab("مزایده‌های من")
            waitForText("قهوه‌ساز اسپرسو")
            // The other two tabs, and the deals strip's "all" link to the shop tab.
            tab("حساب من")
            waitForText("احراز هویت")
            tab("خانه")
            waitForText("آگهی‌های واگذاری")
            // Index 1 is the second "همه" link, the deals strip's; at least two must be on screen.
            rule.onAllNodesWithText("همه")[1].performClick()
            waitForText("حق خرید کالاهای برنده‌شده")
        }
    }

    @Test
    fun homeTourWalksItsFourTargetsAndIsMarkedDone() {
        TestSession.signIn(tourDone = false)
        // The flag is the device's, and the sign-ins of earlier tests in this JVM have set it.
        runBlocking { ApplicationProvider.getApplicationContext<Context>().sessionDataStore.edit { it.remove(booleanPreferencesKey("tour-done")) } }
        launch {
            waitForText("نام کالا را بنویسید")
            // Four targets in all: the first shows on launch, and each of the three "بعدی" taps
            // moves to the next text.
            listOf("مزایده‌های پیش رو", "برد و واریزها", "از این نوار").forEach { next ->
                rule.onNodeWithText("بعدی").performClick()
                waitForText(next)
            }
            rule.onNodeWithText("شروع کنیم").performClick()
            waitForText("از این نوار", present = false)
            // Polls until the repository reports the tour as done.
            rule.waitUntil(5_000) { runBlocking { repo.tourDone() } }
        }
    }

    @Test
    fun noticesAreMarkedReadAndACampaignNoticeOpensTheCampaigns() {
        TestSession.signIn()
        joinThreeAuctionsAndClaimTheFirstBid()
        launch {
            waitForIcon("اعلان‌ها")
            rule.onNodeWithContentDescription("اعلان‌ها").performClick()
            waitForText("واریز به کیف پول")
            // Opening the list marks every notice read, so the unread count reaches 0.
            rule.waitUntil(5_000) { runBlocking { repo.notices().unread } == 0 }
            rule.onNodeWithText("جایزه کمپین", substring = true).performClick()
            waitForText("سه مزایده، یک هدیه")
            waitForText("دریافت شد")
        }
    }

    @Test
    fun aCampaignAskingForKycSendsThereAndPaysOnceVerified() {
        TestSession.signIn()
        joinThreeAuctionsAndClaimTheFirstBid()
        launch {
            waitForIcon("اعلان‌ها")
            rule.onNodeWithContentDescription("اعلان‌ها").performClick()
            waitForText("جایزه کمپین")
            rule.onNodeWithText("جایزه کمپین", substring = true).performClick()
            waitForText("سه مزایده، یک هدیه")
            rule.onNodeWithText("سه مزایده، یک هدیه").performClick()
            waitForText("آماده دریافت")
            // Goal met but not verified: the server refuses and the screen says why.
            button("دریافت جایزه").performScrollTo().performClick()
            waitForText("ابتدا احراز هویت کنید")
            // The refused claim leaves the campaign at "completed", not "claimed".
            assertEquals("completed", runBlocking { repo.campaign("c1").status })
            button("احراز هویت").performScrollTo().performClick()
            waitForText("اطلاعات هویتی شما")
            pressBack()
            // Verification goes through the repository; the screen's next claim then succeeds.
            runBlocking { repo.verifyKyc("1234567891", "1990-01-01") }
            button("دریافت جایزه").performScrollTo().performClick()
            waitForText("جایزه ثبت شد")
            assertEquals("claimed", runBlocking { repo.campaign("c1").status })
            // 200,000 deposited, 90,000 of entry fees, 100,000 of reward.
            assertEquals(210_000.0, runBlocking { repo.wallet().balance }, 0.0)
        }
    }

    @Test
    fun businessProfileListsItsAuctionsByStatus() {
        TestSession.signIn()
        launchRoutes {
            open("business/b1")
            waitForText("فروشنده رسمی گوشی و لپ‌تاپ")
            // The header's live and upcoming counts come from the server's own figures.
            val counts = runBlocking { repo.business("b1") }.auctions
            waitForText(faDigits("${counts.live} در جریان · ${counts.upcoming} آینده"))
            // The first title of each status, for the same business, is looked up first so the
            // filter switch can be checked.
            val (live, upcoming) = runBlocking { listOf("live", "upcoming").map { repo.openAuctions(status = it, businessId = "b1").items.first().title } }
            waitForText(live)
            rule.onNodeWithText("آینده").performClick()
            waitForText(upcoming)
            // Choosing "آینده" shows the upcoming auction and removes the live one.
            waitForText(live, present = false)
            // An unknown id shows the not-found text.
            open("business/b404")
            waitForText("برگزارکننده پیدا نشد")
        }
    }

    @Test
    fun contentPagesShowTheirTextOrTheMissingPage() {
        // No sign-in: these pages open from the route alone.
        launchRoutes {
            open("content/faq")
            waitForText("پرسش‌های متداول")
            waitForText("چگونه در مزایده شرکت کنم")
            // An unknown slug shows the missing-page text.
            open("content/none")
            waitForText("این صفحه پیدا نشد")
        }
    }
}
