/*
 * Checks the data layer's pure rules with no server. It covers how error bodies and statuses
 * become Persian messages and which ApiExceptions count as login-required or session-expired. It
 * also checks how ServerClock follows server timestamps, and the bank card and IBAN checks.
 */
package com.priterio.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun errorBodiesMapToPersianMessages() {
        // A 401 is split by its body: only the missing-bearer message means signed out, and any
        // other 401 counts as an expired session.
        assertEquals(LoginRequiredMessage, parseApiError("""{"message":"Missing bearer token"}""", 401))
        assertEquals(SessionExpiredMessage, parseApiError("""{"message":"Unauthorized"}""", 401))
        // messageFa is preferred over message, but a recognised numeric code wins over both, and
        // an array message is joined with one space.
        assertEquals("کد نادرست است", parseApiError("""{"message":"bad","messageFa":"کد نادرست است"}""", 400))
        assertEquals("مهلت گزارش مشکل تمام شده است", parseApiError("""{"code":160254,"messageFa":"x"}""", 400))
        assertEquals("الف ب", parseApiError("""{"message":["الف","ب"]}""", 400))
        // Without Persian text, the fallback names the status. A non-JSON 502 gets the
        // server-error text, and an empty body gets the network message.
        assertEquals("درخواست ناموفق بود (400)", parseApiError("""{"message":"english only"}""", 400))
        assertEquals("خطای سرور. لطفاً بعداً دوباره تلاش کنید", parseApiError("<html>", 502))
        assertEquals(NetworkErrorMessage, parseApiError("", 400))
        assertEquals(InsufficientBalanceCode, parseApiCode("""{"code":90102}"""))
        // The code must be a JSON number; the same digits as a string give null.
        assertNull(parseApiCode("""{"code":"90102"}"""))
    }

    @Test
    fun expiredSessionHasNoUserMessageButLoginRequiredHas() {
        // userMessage is null for an expired session but gives the text for login-required. An
        // IOException maps to the network message, and any other throwable maps to the fallback
        // passed in.
        assertNull(ApiException(401, SessionExpiredMessage).userMessage())
        assertTrue(ApiException(401, SessionExpiredMessage).isSessionExpired())
        assertTrue(ApiException(401, LoginRequiredMessage).isLoginRequired())
        assertEquals(LoginRequiredMessage, ApiException(401, LoginRequiredMessage).userMessage())
        assertEquals(NetworkErrorMessage, java.io.IOException("reset").userMessage())
        assertEquals("خطا", IllegalStateException("boom").userMessage("خطا"))
    }

    @Test
    fun serverClockFollowsTheServerWithHalfTheRoundTrip() {
        val offset = 60_000L
        // Worked numbers: a server 60,000 ms ahead with a 400 ms round trip gives an expected
        // offset of 60,200 ms, allowed to miss by 60 ms.
        repeat(40) { ServerClock.observe(System.currentTimeMillis() + offset, 400) }
        // The stamp is taken mid-trip, so half of the 400 ms round trip is added on top.
        assertEquals((offset + 200).toDouble(), (ServerClock.now() - System.currentTimeMillis()).toDouble(), 60.0)
        // A single sample with stamp 0 and no round trip must leave that estimate where it was.
        ServerClock.observe(0, 0)
        assertEquals((offset + 200).toDouble(), (ServerClock.now() - System.currentTimeMillis()).toDouble(), 60.0)
    }

    @Test
    fun cardAndIbanChecks() {
        // Spaces and Persian digits are accepted. Changing only the last digit fails, and so does
        // dropping to 15 digits.
        assertTrue(BankValidation.isValidCard("6037-9975-9959-8456".replace('-', ' ')))
        assertTrue(BankValidation.isValidCard("۶۰۳۷۹۹۷۵۹۹۵۹۸۴۵۶"))
        assertFalse(BankValidation.isValidCard("6037997599598452"))
        assertFalse(BankValidation.isValidCard("603799759959845"))
        // An IBAN passes with or without the IR prefix and spaces; changing only the check digits
        // after IR makes it fail.
        assertTrue(BankValidation.isValidIban("IR06 2960 0000 0010 0324 2000 01"))
        assertTrue(BankValidation.isValidIban("062960000000100324200001"))
        assertFalse(BankValidation.isValidIban("IR07 2960 0000 0010 0324 2000 01"))
        // groupCard splits 16 digits into four groups of four, separated by single spaces.
        assertEquals("6037 9975 9959 8456", BankValidation.groupCard("6037997599598456"))
    }
}
