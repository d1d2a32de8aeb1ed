/*
 * Unit tests, with no activity, for the pure sign-in helpers: login-identifier shaping and
 * readiness, one-time-code extraction, Solar Hijri birth-date conversion and the route after
 * login.
 */
package com.priterio.app.ui

import com.priterio.app.data.Profile
import com.priterio.designsystem.LatinDigits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class SignInRulesTest {
    @Test
    fun loginIdentifiersAreShapedToALatinMobileOrLeftAsAnEmail() {
        assertEquals("09123456789", LatinDigits.shapeLoginIdentifier("+۹۸ ۹۱۲ ۳۴۵ ۶۷۸۹"))
        assertEquals("09123456789", LatinDigits.shapeLoginIdentifier("9123456789"))
        // An input that starts with 08 shapes to just "0".
        assertEquals("0", LatinDigits.shapeLoginIdentifier("0812"))
        // An email is trimmed but keeps its letter case.
        assertEquals("Sara@Mail.com", LatinDigits.shapeLoginIdentifier(" Sara@Mail.com "))
        assertTrue(LatinDigits.loginIdentifierReady("09123456789"))
        // Ten digits are one short of a mobile number, so it is not ready.
        assertFalse(LatinDigits.loginIdentifierReady("0912345678"))
        assertFalse(LatinDigits.loginIdentifierReady("sara@mail"))
    }

    @Test
    fun codesAreFiveLatinDigitsAndReadFromTheSms() {
        // Persian digits become Latin and separators drop; only five digits stay, so "۱۲-۳۴۵۶"
        // gives "12345".
        assertEquals("12345", otpDigits("۱۲-۳۴۵۶"))
        // Of two five-digit numbers in the SMS, the one after "#" is taken.
        assertEquals("54321", otpFromSms("کد 12345 ... #54321"))
        assertEquals("98765", otpFromSms("کد ورود شما: ۹۸۷۶۵ است"))
        // A three-digit number is no code, so the result is empty.
        assertEquals("", otpFromSms("بدون کد 123"))
    }

    @Test
    fun solarHijriBirthDatesConvertBothWays() {
        assertEquals("1990-03-21", BirthDate.toGregorian("1", "1", "1369"))
        // 1399 is a leap year, so its Esfand has 30 days.
        assertEquals("2021-03-20", BirthDate.toGregorian("30", "12", "1399"))
        // 1400 is a common year: Esfand has 29 days.
        assertNull(BirthDate.toGregorian("30", "12", "1400"))
        assertNull(BirthDate.toGregorian("", "1", "1369"))
        assertEquals(JalaliDate(1403, 1, 1), BirthDate.gregorianToJalali(2024, 3, 20))
        assertEquals(30, BirthDate.dayValues("12", "1399").size)
        assertEquals(29, BirthDate.dayValues("12", "1400").size)
        // With no month or year chosen, 31 day values are offered.
        assertEquals(31, BirthDate.dayValues("", "").size)
        // Persian year/month/day is read with leading zeros dropped.
        assertEquals(BirthDateParts("5", "3", "1370"), BirthDate.parse("۱۳۷۰/۰۳/۰۵"))
        assertNull(BirthDate.parse("1990-03-21"))
        // On 20 March 2024 the list starts at the current Solar Hijri year, 1403.
        assertEquals("1403", BirthDate.yearValues(LocalDate.of(2024, 3, 20)).first())
    }

    @Test
    fun onlyANewAccountGoesToOnboardingAfterLogin() {
        assertEquals("onboarding", afterLogin(Profile(id = "u", email = "", onboardingStep = 0)))
        assertEquals("home", afterLogin(Profile(id = "u", email = "", onboardingStep = 1)))
    }
}
