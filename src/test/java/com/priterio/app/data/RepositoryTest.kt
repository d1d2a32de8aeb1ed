/*
 * Exercises PriterioRepository against the StandIn backend through the application's own
 * container, so the tokens, the session store and the pending-invite store are the ones the app
 * itself uses. Each test signs up a fresh account: it requests a one-time code, reads that code
 * back from StandIn's output and verifies it. expectApiError turns an expected ApiException into a
 * value that the test can assert on. Several tests overwrite container.tokens directly to drive
 * the refresh and expiry paths, then check the repository, the persisted session and the
 * SessionExpiry signal together.
 */
package com.priterio.app.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.priterio.app.PriterioApplication
import com.priterio.app.StandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith

/** The data layer against the backend stand-in, as PriterioApplication builds it. */
@RunWith(AndroidJUnit4::class)
class RepositoryTest {
    /**
     * The container PriterioApplication built, so every check below sees the same tokens and
     * session store the repository writes.
     */
    private val container = ApplicationProvider.getApplicationContext<PriterioApplication>().container
    private val repo = container.repository

    /**
     * The default is a new random mobile, so each call makes its own account, and a mobile target
     * must have its code sent by SMS.
     */
    private suspend fun signUpWithCode(mobile: String = StandIn.newMobile()): AuthResponse {
        val sent = repo.requestOtp(mobile)
        assertEquals("sms", sent.channel)
        return repo.verifyOtp(mobile, StandIn.code(mobile))
    }

    /**
     * fail never returns but is typed as returning nothing, so the throw after it only satisfies
     * the ApiException return type.
     */
    private suspend inline fun expectApiError(block: () -> Unit): ApiException {
        try { block() } catch (e: ApiException) { return e }
        fail("expected an ApiException"); throw AssertionError()
    }

    @Test
    fun oneTimeCodeSignsUpAndPersistsTheSession() = runBlocking {
        val mobile = StandIn.newMobile()
        val auth = signUpWithCode(mobile)
        // A mobile never seen before is reported as a new account whose onboarding starts at step
        // 0.
        assertTrue(auth.isNew)
        assertTrue(repo.isLoggedIn())
        assertEquals(auth.accessToken, container.sessionStore.session.first()?.accessToken)
        val profile = repo.profile()
        assertEquals(mobile, profile.mobile)
        assertEquals(0, profile.onboardingStep)
        // A wrong or expired code is refused with the server's Persian message.
        val wrong = expectApiError { repo.verifyOtp(mobile, "00000") }
        assertEquals("کد منقضی شده است. دوباره درخواست کنید", wrong.message)
    }

    @Test
    fun registerThenLoginWithThePassword() = runBlocking {
        val email = "u${System.nanoTime()}@example.com"
        // The padded e-mail is trimmed before it is stored: the later profile check compares
        // against the unpadded value.
        repo.register(" $email ", "secret-pass", "سارا")
        repo.logout()
        assertFalse(repo.isLoggedIn())
        assertNull(container.sessionStore.session.first())
        val bad = expectApiError { repo.login(email, "wrong-pass") }
        assertEquals("ایمیل، موبایل یا رمز عبور نادرست است", bad.message)
        assertFalse(bad.isSessionExpired())
        repo.login(email, "secret-pass")
        assertEquals(email, repo.profile().email)
        val again = expectApiError { repo.register(email, "secret-pass", "") }
        // A second registration with the same e-mail is refused with status 409.
        assertEquals(409, again.status)
    }

    @Test
    fun invitePendingAtSignUpIsSentAndCleared() = runBlocking {
        val inviter = signUpWithCode()
        val code = repo.profile().inviteCode
        repo.logout()
        // The invite is saved while signed out; the next sign-up must send it and then clear it
        // from the device.
        repo.savePendingInvite(code)
        signUpWithCode()
        assertNull(repo.pendingInvite())
        assertNotEquals(inviter.user.id, repo.profile().id)
    }

    @Test
    fun staleAccessTokenIsRefreshedOnce() = runBlocking {
        val auth = signUpWithCode()
        // Only the access token is spoiled. The profile call must still succeed by refreshing,
        // rotate both tokens and write the new access token to the session store.
        container.tokens.access = "at_stale"
        assertEquals(auth.user.id, repo.profile().id)
        assertNotEquals("at_stale", container.tokens.access)
        assertNotEquals(auth.refreshToken, container.tokens.refresh)
        assertEquals(container.tokens.access, container.sessionStore.session.first()?.accessToken)
    }

    @Test
    fun deadSessionIsClearedAndSignalled() = runBlocking {
        signUpWithCode()
        repo.savePendingInvite("keepme")
        // With the refresh token also rejected, the call fails as session expired, the session is
        // wiped and one SessionExpiry request must arrive within two seconds.
        container.tokens.access = "at_stale"
        container.tokens.refresh = "rt_revoked"
        val e = expectApiError { repo.profile() }
        assertTrue(e.isSessionExpired())
        assertFalse(repo.isLoggedIn())
        assertNull(container.sessionStore.session.first())
        withTimeout(2_000) { SessionExpiry.requests.first() }
        // The invite code outlives the session.
        assertEquals("keepme", repo.pendingInvite())
    }

    @Test
    fun signedOutCallsAskForLogin() = runBlocking {
        // With no access token, private calls fail as login-required, while categories and content
        // still answer signed out; an unknown content key gives 404.
        container.tokens.access = null
        val e = expectApiError { repo.profile() }
        assertTrue(e.isLoginRequired())
        assertEquals(listOf("موبایل", "لپ‌تاپ", "لوازم خانگی", "کارت هدیه", "بلیت"), repo.categories())
        assertEquals("پرسش‌های متداول", repo.content("faq").title)
        assertEquals(404, expectApiError { repo.content("nope") }.status)
    }

    @Test
    fun profileOnboardingAndIdentity() = runBlocking {
        signUpWithCode()
        assertEquals(1, repo.updateOnboarding(1, listOf("موبایل")).step)
        assertEquals(listOf("موبایل"), repo.profile().interests)
        assertEquals("inApp", repo.setNotifyChannel("inApp").notifyChannel)
        // An invalid national id is refused with 400, while a valid one passes even with
        // surrounding spaces.
        assertEquals(400, expectApiError { repo.verifyKyc("1234567890", "1990-01-01") }.status)
        assertTrue(repo.verifyKyc(" 0499370899 ", "1990-03-21").kycVerified)
    }
}
