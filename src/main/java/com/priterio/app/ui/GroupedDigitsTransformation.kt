/*
 * Shows a field's digits, after an optional prefix, in groups of four separated by spaces, while
 * the stored text stays ungrouped. filter builds the display string and an offset mapping that
 * moves cursor positions both ways, skipping over the prefix and the inserted spaces.
 */
package com.priterio.app.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

class GroupedDigitsTransformation(private val prefix: String = "") : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        if (raw.isEmpty()) return TransformedText(text, OffsetMapping.Identity)
        val display = (prefix + raw).chunked(4).joinToString(" ")
        val offsetMapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int {
                val clean = offset.coerceIn(0, raw.length)
                val prefixed = clean + prefix.length
                // Example with no prefix: offset 5 gives (5-1)/4 = 1 space, so position 6. Offset
                // 4 gives 0 spaces, so the cursor stays before the space.
                val spacesBefore = if (prefixed > 0) (prefixed - 1) / 4 else 0
                return (prefixed + spacesBefore).coerceAtMost(display.length)
            }

            override fun transformedToOriginal(offset: Int): Int {
                val clean = offset.coerceIn(0, display.length)
                val spacesBefore = clean / 5
                return (clean - spacesBefore - prefix.length).coerceIn(0, raw.length)
            }
        }
        return TransformedText(AnnotatedString(display), offsetMapping)
    }
}
