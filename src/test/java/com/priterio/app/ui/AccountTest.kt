/*
 * Drives the account area end to end. Each test signs up a fresh account with TestSession,
 * launches the real MainActivity under Robolectric and steers it by visible text, then confirms
 * the outcome through the repository or StandIn. The helpers wait up to ten seconds for text,
 * click the first match after trying to scroll to it, and type into text fields by their position
 * on screen. Codes the server would send are read from StandIn's output. Some steps act outside
 * the app, such as fetching the bot's start link or reading the clipboard.
 */
package com.priterio.app.ui

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.StandIn
import com.priterio.app.TestSession
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The account area through MainActivity: the account tab, settings, logout and invite friends. */
@RunWith(AndroidJUnit4::class)
class AccountTest {
    /**
     * Holds no activity of its own; it attaches to whatever ActivityScenario launches, so each
     * test launches its own.
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A getter, so the repository is looked up from the application each time it is used.
     */
    private val repo get() = TestSession.repo()

    /**
     * Matches substrings and throws once ten seconds pass without a match.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String, substring: Boolean = false) {
        waitForText(text)
        // Matching is exact by default, which matters where one label contains another. Scrolling
        // is attempted but its failure is ignored, because nodes outside a scrolling container
        // cannot be scrolled to.
        rule.onAllNodesWithText(text, substring).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The i-th text field of the screen, counted from the end when i is negative. */
    private fun type(i: Int, text: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        val n = fields.fetchSemanticsNodes().size
        // For example, with five fields, i = -2 picks index 3. The result depends entirely on the
        // screen's field order.
        fields[if (i < 0) n + i else i].performScrollTo().performTextReplacement(text)
    }

    /** Signs in, starts the app and opens settings from the account tab. */
    private fun openSettings(): ActivityScenario<MainActivity> {
        TestSession.signIn()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        click("حساب من")
        click("تنظیمات حساب")
        waitForText("تغییر رمز عبور")
        return scenario
    }

    @Test
    fun accountTabShowsTheProfileAndLevelAndOpensKyc() {
        val profile = TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("حساب من")
            waitForText("سطح کاربری")
            // A fresh profile must carry a level and an unverified identity status, and the mobile
            // is searched for as faDigits renders it.
            rule.onNodeWithText(profile.level!!.name).assertExists()
            rule.onNodeWithText(faDigits(profile.mobile!!), substring = true).assertExists()
            rule.onNodeWithText("انجام نشده").assertExists()
            click("احراز هویت")
            waitForText("اطلاعات هویتی شما")
        }
    }

    @Test
    fun settingsSaveTheProfileAndTheNotificationChannel() {
        openSettings().use {
            // The first two fields are first and last name, and the saved name joins them with one
            // space.
            type(0, "مینا")
            type(1, "کاظمی")
            click("ذخیره اطلاعات")
            waitForText("اطلاعات حساب ذخیره شد")
            assertEquals("مینا کاظمی", runBlocking { repo.profile() }.name)
            // A mobile-only account cannot take e-mail; the server's reason is shown.
            click("ایمیل", substring = true)
            waitForText("ابتدا ایمیل خود را ثبت کنید")
            click("فقط داخل اپ", substring = true)
            waitForText("روش دریافت پیام ذخیره شد")
            assertEquals("inApp", runBlocking { repo.profile() }.notifyChannel)
        }
    }

    @Test
    fun passwordChangesWithAnEmailedCodeThenWithTheCurrentPassword() {
        val profile = TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("حساب من"); click("تنظیمات حساب")
            click("با کد تأیید")
            click("ارسال کد")
            waitForText("فرستاده شد")
            // The code field is second from the end and the new password is last. The code is read
            // under purpose password for the account's mobile.
            type(-2, StandIn.code(profile.mobile!!, "password"))
            type(-1, "first-pass-1")
            click("تغییر رمز")
            waitForText("رمز عبور تغییر کرد")
            click("با رمز فعلی")
            // A wrong current password is refused and the new one stays typed.
            type(-2, "not-the-pass")
            type(-1, "second-pass-2")
            click("تغییر رمز")
            waitForText("رمز عبور فعلی نادرست است")
            type(-2, "first-pass-1")
            click("تغییر رمز")
            waitForText("رمز عبور تغییر کرد")
            // login throws unless the second password change took effect.
            runBlocking { repo.login(profile.mobile!!, "second-pass-2") }
        }
    }

    @Test
    fun mobileNumberChangesWithACodeSentToTheNewNumber() {
        // This first account only supplies a number already in use; openSettings then signs in as
        // a second account.
        val taken = TestSession.signIn().mobile!!
        openSettings().use {
            // The fourth field takes the new mobile, and the fifth takes the code sent to it.
            type(3, taken)
            click("ارسال کد تأیید")
            waitForText("در حساب دیگری ثبت شده است")
            val next = StandIn.newMobile()
            type(3, next)
            click("ارسال کد تأیید")
            waitForText("فرستاده شد")
            type(4, StandIn.code(next, "mobile"))
            click("تأیید شماره جدید")
            waitForText("شماره موبایل تغییر کرد")
            // The settings must show the new number as maskPhone prints it.
            waitForText(maskPhone(next))
            assertEquals(next, runBlocking { repo.profile() }.mobile)
        }
    }

    @Test
    fun telegramBotLinksThroughItsStartLinkAndUnlinks() {
        openSettings().use { scenario ->
            // The buttons wait for the status to load.
            rule.waitUntil(10_000) { runCatching { rule.onAllNodesWithText("اتصال").onFirst().assertIsEnabled() }.isSuccess }
            // Exact matching keeps this click off the disconnect button, whose label contains the
            // same word.
            click("اتصال")
            var opened: Intent? = null
            // nextStartedActivity hands each started intent out once, so the loop keeps the first
            // non-null one.
            rule.waitUntil(10_000) { scenario.onActivity { opened = shadowOf(it).nextStartedActivity }; opened != null }
            assertEquals(Intent.ACTION_VIEW, opened!!.action)
            // The user presses Start in the bot, then comes back to the app.
            URL(opened!!.dataString).readText()
            // Dropping to STARTED pauses the activity and RESUMED brings it back, so the screen
            // goes through a return to the app.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            waitForText("متصل")
            assertTrue(runBlocking { repo.botStatus() }.telegram)
            click("قطع اتصال")
            // Exact matching waits for the connected label itself to disappear, not for longer
            // texts that contain it.
            rule.waitUntil(10_000) { rule.onAllNodesWithText("متصل").fetchSemanticsNodes().isEmpty() }
            assertFalse(runBlocking { repo.botStatus() }.telegram)
        }
    }

    @Test
    fun logoutFromTheAccountTabClearsTheSessionAndOpensLogin() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            click("حساب من")
            click("خروج از حساب")
            // Waits for text that only the login screen shows; by then the session must already be
            // gone.
            waitForText("you@example.com")
            assertFalse(repo.isLoggedIn())
        }
    }

    @Test
    fun referralShowsTheInviteeAndTheCommissionOnTheirSpend() {
        // The inviter registers by e-mail, marks the tour done and signs out, keeping only the
        // invite code.
        val email = "inviter${System.nanoTime()}@example.com"
        val code = runBlocking {
            repo.register(email, "secret-pass", "سارا")
            repo.markTourDone()
            repo.profile().inviteCode.also { repo.logout() }
        }
        // The invitee signs up with the invite kept on the device, then pays an entry fee of 200,000.
        val mobile = StandIn.newMobile()
        runBlocking {
            repo.savePendingInvite(code)
            repo.requestOtp(mobile)
            repo.verifyOtp(mobile, StandIn.code(mobile))
            // The deposit covers the entry fee that attend charges. Afterwards the inviter signs
            // back in, so the launched app opens as them.
            repo.deposit(500_000.0)
            repo.attend("108")
            repo.logout()
            repo.login(email, "secret-pass")
        }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            click("حساب من")
            click("دعوت از دوستان")
            waitForText(code)
            waitForText(maskPhone(mobile))
            // Worked numbers: a 10,000 commission on the 200,000 fee is 5 percent. It is shown as
            // formatToman prints it and matches referral income.direct below.
            rule.onAllNodesWithText(formatToman(10_000.0)).onFirst().assertExists()
            click("کپی لینک")
            waitForText("کپی شد")
            val summary = runBlocking { repo.referral() }
            assertEquals(10_000.0, summary.income.direct, 0.0)
            scenario.onActivity {
                // The copy button must put exactly the summary's invite link on the clipboard.
                val clip = it.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
                assertEquals(summary.inviteLink, clip.getItemAt(0).text.toString())
            }
        }
    }
}
