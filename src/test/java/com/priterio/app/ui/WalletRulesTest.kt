/*
 * Checks the wallet screens' pure input helpers with plain JUnit and no activity: money parsing
 * and grouping, card and IBAN grouping with their caret mappings, bank number checks, wallet
 * address normalization and the coin transfer fee.
 */
package com.priterio.app.ui

import androidx.compose.ui.text.AnnotatedString
import com.priterio.app.data.BankValidation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The wallet's input rules: money fields, card and IBAN fields, wallet addresses and the transfer fee. */
class WalletRulesTest {
    @Test
    fun moneyFieldsKeepDigitsAndShowThemGrouped() {
        // Persian digits and separators are read as digits, the currency word is ignored, and
        // leading zeros are dropped while a lone zero stays.
        assertEquals("1200", parseMoneyDigits("۰۰۱٬۲۰۰ تومان"))
        assertEquals("0", parseMoneyDigits("000"))
        assertNull(moneyFromInput("تومان"))
        // 400 nines is too large to be a money value, so the result is null, as it is for input
        // with no digits.
        assertNull(moneyFromInput("9".repeat(400)))
        val shown = MoneyVisualTransformation.filter(AnnotatedString("1234567"))
        assertEquals("۱٬۲۳۴٬۵۶۷", shown.text.text)
        // The caret after the fourth digit sits before the next separator, and back again.
        assertEquals(5, shown.offsetMapping.originalToTransformed(4))
        assertEquals(4, shown.offsetMapping.transformedToOriginal(6))
    }

    @Test
    fun cardAndIbanFieldsGroupByFourWithTheIbanPrefix() {
        val card = CardTransformation.filter(AnnotatedString("6037991234567810"))
        assertEquals("6037 9912 3456 7810", card.text.text)
        // Offset 4 stays 4 because the caret sits before the space added after the fourth digit;
        // offset 5 becomes 6, past that space.
        assertEquals(4, card.offsetMapping.originalToTransformed(4))
        assertEquals(6, card.offsetMapping.originalToTransformed(5))
        val iban = IbanTransformation.filter(AnnotatedString("0501"))
        assertEquals("IR05 01", iban.text.text)
        // The IR prefix adds two characters ahead of the digits, so original 0 maps to 2, and a
        // position inside the prefix maps back to 0.
        assertEquals(2, iban.offsetMapping.originalToTransformed(0))
        assertEquals(3, iban.offsetMapping.transformedToOriginal(6))
        assertEquals(0, iban.offsetMapping.transformedToOriginal(1))
        assertTrue(BankValidation.isValidCard("۶۰۳۷-۹۹۱۲-۳۴۵۶-۷۸۱۰"))
        // Changing only the last digit from 0 to 1 makes the card number fail.
        assertFalse(BankValidation.isValidCard("6037991234567811"))
        assertTrue(BankValidation.isValidIban("IR05 0170 0000 0012 3456 7890 12"))
        assertFalse(BankValidation.isValidIban("IR050170000000123456789013"))
    }

    @Test
    fun walletAddressesAreNormalizedAndTheFeeRoundsUp() {
        assertEquals("MZ0A1B2C3D4E5F", normalizeWalletAddress(" mz-۰a1b ٢c3d 4e5f "))
        assertTrue(isWalletAddress("MZ0A1B2C3D4E5F"))
        assertFalse(isWalletAddress("MZ0A1B2C3D4E5G"))
        // Each call is amount then rate. 10 and 2 give 1 once rounded up, 110 and 10 give exactly
        // 11, 100 and 80 are held to 50, and a negative rate gives no fee.
        assertEquals(1.0, transferFee(10.0, 2.0), 0.0)
        assertEquals(11.0, transferFee(110.0, 10.0), 0.0)
        assertEquals(50.0, transferFee(100.0, 80.0), 0.0)
        assertEquals(0.0, transferFee(100.0, -5.0), 0.0)
    }
}
