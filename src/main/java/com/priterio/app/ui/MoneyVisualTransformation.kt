/*
 * Shows the field's raw digits as grouped Persian-digit text through formatMoneyDigits, paired
 * with a MoneyOffsetMapping so the caret follows digits across both forms.
 */
package com.priterio.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

object MoneyVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val formatted = formatMoneyDigits(text.text)
        return TransformedText(
            AnnotatedString(formatted),
            MoneyOffsetMapping(text.text.length, formatted)
        )
    }
}
