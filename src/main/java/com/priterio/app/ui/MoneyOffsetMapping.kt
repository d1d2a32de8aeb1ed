/*
 * Maps caret offsets between the raw digit string and its grouped display by counting digits,
 * clamping each offset to its own string's length.
 */
package com.priterio.app.ui

import androidx.compose.ui.text.input.OffsetMapping

internal class MoneyOffsetMapping(
    private val originalLength: Int,
    private val formatted: String
) : OffsetMapping {
    override fun originalToTransformed(offset: Int): Int =
        caretAfterDigitCount(formatted, offset.coerceIn(0, originalLength))

    override fun transformedToOriginal(offset: Int): Int =
        countMoneyDigits(formatted.substring(0, offset.coerceIn(0, formatted.length)))
            .coerceIn(0, originalLength)
}
