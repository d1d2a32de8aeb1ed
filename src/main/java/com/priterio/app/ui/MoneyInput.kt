/*
 * Keeps money text as plain Latin digits and shows it as Persian digits with group separators. On
 * each change MzMoneyField runs normalizeMoneyInput, which turns typed Latin, Persian or
 * Arabic-Indic digits into that stored form and keeps the caret after the same number of digits,
 * while MoneyVisualTransformation adds the grouping on display.
 */
package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextDirection
import com.priterio.designsystem.component.MzTextField

private const val MONEY_GROUP_SEPARATOR = '\u066C'

private const val LATIN_DIGITS = "0123456789"

private const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"

private const val ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩"

/**
 * Strips leading zeros only while a digit follows, so "0012" becomes "12" but "000" keeps one "0".
 */
private val LEADING_ZEROS = Regex("^0+(?=\\d)")

fun countMoneyDigits(value: String): Int = value.count { char ->
    char in LATIN_DIGITS || char in PERSIAN_DIGITS || char in ARABIC_DIGITS
}

fun parseMoneyDigits(value: String): String = buildString(value.length) {
    value.forEach { char ->
        latinDigit(char)?.let { append(it) }
    }
}.replace(LEADING_ZEROS, "")

fun formatMoneyDigits(digits: String): String {
    if (digits.isEmpty()) return ""
    // The leading group holds the remainder digits; separators follow every three digits after it.
    val firstGroupLength = digits.length % 3
    return buildString(digits.length + digits.length / 3) {
        digits.forEachIndexed { index, digit ->
            if (index > 0 && (index - firstGroupLength).mod(3) == 0) {
                append(MONEY_GROUP_SEPARATOR)
            }
            // Only Latin digits are converted; any other character is copied unchanged.
            append(if (digit in LATIN_DIGITS) PERSIAN_DIGITS[LATIN_DIGITS.indexOf(digit)] else digit)
        }
    }
}

fun formatMoneyInput(value: Long): String = formatMoneyDigits(value.toString())

/**
 * Returns the offset just past the digitCount-th digit, or formatted.length if there are fewer; in
 * a grouped "1234" the second digit sits at index 2, giving 3.
 */
fun caretAfterDigitCount(formatted: String, digitCount: Int): Int {
    if (digitCount <= 0) return 0
    var seenDigits = 0
    formatted.forEachIndexed { index, character ->
        if (latinDigit(character) != null) {
            seenDigits += 1
            if (seenDigits == digitCount) return index + 1
        }
    }
    return formatted.length
}

fun moneyFromInput(value: String): Double? {
    val digits = parseMoneyDigits(value)
    if (digits.isEmpty()) return null
    // A digit string too long for Double parses to infinity, which becomes null here.
    return digits.toDoubleOrNull()?.takeIf { it.isFinite() }
}

fun normalizeMoneyEdit(text: String, cursor: Int): Pair<String, Int> {
    val digitsBeforeCursor = countMoneyDigits(text.substring(0, cursor.coerceIn(0, text.length)))
    val digits = parseMoneyDigits(text)
    // Clamped because stripped leading zeros can leave fewer digits than stood before the cursor:
    // "0012" with cursor 4 gives ("12", 2).
    return digits to digitsBeforeCursor.coerceIn(0, digits.length)
}

fun normalizeMoneyInput(value: TextFieldValue): TextFieldValue {
    val digits = parseMoneyDigits(value.text)
    // Text already in stored form is returned as is, keeping its selection and composition.
    if (digits == value.text) return value
    // Otherwise the selection collapses to one caret, placed by counting digits before its end.
    val cursor = normalizeMoneyEdit(value.text, value.selection.max).second
    return TextFieldValue(digits, TextRange(cursor))
}

@Composable
fun MzMoneyField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    modifier: Modifier = Modifier
) {
    MzTextField(
        value = value,
        onValueChange = { next -> onValueChange(normalizeMoneyInput(next)) },
        label = label,
        modifier = modifier,
        keyboardType = KeyboardType.Number,
        visualTransformation = MoneyVisualTransformation,
        textDirection = TextDirection.Ltr
    )
}

/**
 * Returns the Latin digit at the same index in whichever set holds the character.
 */
private fun latinDigit(character: Char): Char? {
    LATIN_DIGITS.indexOf(character).takeIf { it >= 0 }?.let { return LATIN_DIGITS[it] }
    PERSIAN_DIGITS.indexOf(character).takeIf { it >= 0 }?.let { return LATIN_DIGITS[it] }
    ARABIC_DIGITS.indexOf(character).takeIf { it >= 0 }?.let { return LATIN_DIGITS[it] }
    return null
}
