/*
 * Runs sign-in, onboarding and identity verification through MainActivity, starting each test
 * signed out. Text fields are found by their hint or by their position among editable nodes, and
 * taps wait for the text and scroll it into view first. Accounts are made fresh per test, from
 * StandIn.newMobile or an email built from nanoTime, so runs do not share a user. Several checks
 * go to TestSession's repository after the UI step, such as the saved profile or whether the
 * session is still logged in.
 */
package com.priterio.app.ui

import android.widget.EditText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.replaceText
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.MainActivity
import com.priterio.app.PriterioApplication
import com.priterio.app.StandIn
import com.priterio.app.TestSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Sign-in, onboarding and identity verification as a user meets them from the start. */
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun waitForText(text: String, present: Boolean = true) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Taps the first node with [text], scrolling it into view when it sits in a scrolling list. */
    private fun tap(text: String) {
        waitForText(text)
        val node = rule.onAllNodesWithText(text).onFirst()
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Runs before every test, so each one begins on the login screen.
     */
    @Before fun signedOut() = TestSession.signOut()

    /**
     * performTextInput adds to the field's text, so each call assumes an empty field.
     */
    private fun typeIdentifier(value: String) = waitForText("you@example.com").let {
        rule.onNodeWithText("you@example.com", substring = true).performTextInput(value)
    }

    @Test
    fun oneTimeCodeLoginOfANewUserOpensOnboarding() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val mobile = StandIn.newMobile()
            typeIdentifier(mobile)
            tap("دریافت کد")
            waitForText("فرستاده شد")
            // The code box is an Android EditText view, not a Compose node, so Espresso enters it
            // by replacement.
            onView(isAssignableFrom(EditText::class.java)).perform(replaceText(StandIn.code(mobile)))
            tap("ورود")
            // The onboarding's skip action shows that a new user landed in onboarding.
            waitForText("رد شدن")
            assertTrue(TestSession.repo().isLoggedIn())
        }
    }

    /** Logs in with a password in the login screen's password mode. */
    private fun passwordLogin(email: String, password: String) {
        tap("ورود با رمز عبور")
        typeIdentifier(email)
        // The password field is found by its hint, so it must still be empty.
        rule.onNodeWithText("حداقل ۸ نویسه").performTextInput(password)
        tap("ورود با رمز")
    }

    @Test
    fun passwordAccountIsCreatedThenUsedToLogIn() {
        // nanoTime makes the email unique per run.
        val email = "p${System.nanoTime()}@example.com"
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("ورود با رمز عبور")
            typeIdentifier(email)
            rule.onNodeWithText("حداقل ۸ نویسه").performTextInput("secret-pass")
            tap("ساخت حساب با همین رمز")
            // A new account has onboarding ahead of it; skipping it lands on home.
            waitForText("رد شدن")
            tap("رد شدن")
            waitForText("آگهی‌های واگذاری")
        }
        // Read after the activity closed: skipping onboarding stored step 1.
        assertEquals(1, runBlocking { TestSession.repo().profile().onboardingStep })
        // Logged out through the repository so the second launch shows login.
        runBlocking { TestSession.repo().logout() }
        ActivityScenario.launch(MainActivity::class.java).use {
            passwordLogin(email, "wrong-pass")
            waitForText("ایمیل، موبایل یا رمز عبور نادرست است")
            // The second text field still holds the wrong password, so it is replaced, not
            // appended to.
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement("secret-pass")
            tap("ورود با رمز")
            // Onboarding is done, so this login goes straight home.
            waitForText("آگهی‌های واگذاری")
        }
    }

    @Test
    fun termsAreReadAndAcceptedAndGateTheButtons() {
        ActivityScenario.launch(MainActivity::class.java).use {
            typeIdentifier(StandIn.newMobile())
            // The check mark unticks the terms, after which the code button is disabled; accepting
            // in the terms sheet ticks it again.
            tap("✓")
            rule.onNodeWithText("دریافت کد").assertIsNotEnabled()
            tap("قوانین استفاده و حریم خصوصی")
            waitForText("قوانین و مقررات")
            tap("می‌پذیرم")
            waitForText("قوانین و مقررات", present = false)
            waitForText("✓")
        }
    }

    @Test
    fun guestBrowsesAndMeetsLoginOnGuardedTabsAndActions() {
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("فعلاً مشاهده می‌کنم")
            waitForText("آگهی‌های واگذاری")
            // A guarded tab shows the login card in place of the screen; browsing returns home.
            tap("حساب من")
            tap("فعلاً مشاهده می‌کنم")
            waitForText("آگهی‌های واگذاری")
            tap("حساب من")
            tap("ورود / ثبت‌نام")
            waitForText("دریافت کد")
            // Clicked at once, since waiting for the code button already showed this screen.
            rule.onNodeWithText("فعلاً مشاهده می‌کنم").performClick()
            // Saving an auction needs an account: the backend's answer sends the guest to login.
            waitForText("آگهی‌های واگذاری")
            // The bookmark call fails for a guest, and that answer opens login.
            rule.onAllNodesWithContentDescription("نشان کردن").onFirst().performClick()
            waitForText("دریافت کد")
        }
    }

    @Test
    fun onboardingSavesInterestsAndChannelThenIdentityIsVerified() {
        val email = "k${System.nanoTime()}@example.com"
        // The account is made and logged out through the repository, so the UI login meets
        // onboarding.
        runBlocking { TestSession.repo().register(email, "secret-pass", ""); TestSession.repo().logout() }
        ActivityScenario.launch(MainActivity::class.java).use {
            passwordLogin(email, "secret-pass")
            tap("ادامه")
            waitForText("موبایل")
            tap("موبایل")
            tap("ادامه")
            tap("ایمیل")
            tap("ادامه")
            tap("احراز هویت (برای واریز و برداشت)")
            waitForText("اطلاعات هویتی شما")
            // Two Continue taps saved one interest, the email channel and step 1.
            val saved = runBlocking { TestSession.repo().profile() }
            assertEquals(listOf("موبایل"), saved.interests)
            assertEquals("email", saved.notifyChannel)
            assertEquals(1, saved.onboardingStep)

            rule.onNodeWithText("کد ملی ۱۰ رقمی را وارد کنید.").performTextInput("0499370899")
            pick("روز", "۲۱")
            pick("ماه", "فروردین")
            pick("سال", "۱۳۶۹")
            // The consent box sits just before its sentence, on the right in this layout.
            val consent = rule.onNodeWithText("با بررسی اطلاعات هویتی موافقم", substring = true).performScrollTo()
                .fetchSemanticsNode().boundsInRoot
            // The tap lands 20 pixels right of the sentence's bounds, where the box sits.
            rule.onRoot().performTouchInput { click(Offset(consent.right + 20f, consent.center.y)) }
            tap("ارسال برای بررسی")
            waitForText("آگهی‌های واگذاری")
        }
        val verified = runBlocking { TestSession.repo().profile() }
        assertTrue(verified.kycVerified)
        // The picked date is stored in Solar Hijri order, zero-padded and slash-separated.
        assertEquals("1369/01/21", verified.birthDate)
    }

    /** Opens a birth-date select and picks one of its options in the sheet. */
    private fun pick(label: String, option: String) {
        // The first node with the label text is taken as the field's label.
        val labelNode = rule.onAllNodesWithText(label).onFirst().performScrollTo()
        // The select's field sits right under its label.
        val bounds = labelNode.fetchSemanticsNode().boundsInRoot
        // 40 pixels below the label's bottom falls on the select field, and tapping it opens the
        // sheet.
        rule.onRoot().performTouchInput { click(Offset(bounds.center.x, bounds.bottom + 40f)) }
        // The last match is taken, which the option sheet supplies on top of any other node with
        // the same text.
        rule.onAllNodesWithText(option).onLast().performScrollTo().performClick()
    }

    @Test
    fun anExpiredSessionGoesBackToLogin() {
        TestSession.signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("آگهی‌های واگذاری")
            // The app container's token store is taken from the running application.
            val tokens = ApplicationProvider.getApplicationContext<PriterioApplication>().container.tokens
            // Both tokens are overwritten; the bookmark's backend call then cannot go on as this
            // user, and the app returns to login.
            tokens.access = "at_expired"
            tokens.refresh = "rt_revoked"
            rule.onAllNodesWithContentDescription("نشان کردن").onFirst().performClick()
            waitForText("دریافت کد")
            // The repository also reports no session, not only the screen.
            assertFalse(TestSession.repo().isLoggedIn())
        }
    }
}
