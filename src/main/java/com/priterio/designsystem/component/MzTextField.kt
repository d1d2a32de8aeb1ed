/*
 * Shapes and draws a labelled text input for the design system. Both MzTextField overloads run
 * typed text through shapeFieldText and choose a direction for numeric keyboards through
 * numberDirection. Each treats any visual transformation other than None as a request to keep
 * symbols. Each then passes its BasicTextField to MzTextFieldLayout as a slot lambda. The layout
 * supplies the text style, the resolved transformation and keyboard options, a bordered modifier
 * and a decoration box, and draws the label above the field. Colours and sizes are read from
 * LocalPriterioColors and LocalPriterioMetrics when the field is composed.
 */
package com.priterio.designsystem.component

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp

import com.priterio.designsystem.LatinDigits
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics

/**
 * Shape raw field text. Non-secret fields are latinized; phone fields keep their
 * mobile digits and numeric fields keep only digits (at most [maxDigits]).
 * With [keepSymbols], non-phone text is only latinized and otherwise kept as is.
 */
fun shapeFieldText(
    raw: String,
    password: Boolean,
    keyboardType: KeyboardType,
    maxDigits: Int?,
    keepSymbols: Boolean,
): String {
    // Returning here also means maxDigits and keepSymbols have no effect on password text,
    // whatever keyboardType says.
    if (password) return raw // password text is never reshaped
    val latin = LatinDigits.latinize(raw)
    // keepSymbols takes priority over Number and Decimal: with it set, a Number field keeps
    // characters that are not digits and maxDigits is not applied. Phone fields are still reduced
    // through mobileDigits.
    if (keepSymbols && keyboardType != KeyboardType.Phone) return latin
    return when (keyboardType) {
        KeyboardType.Phone -> LatinDigits.mobileDigits(latin)
        // maxDigits trims after filtering. If digitsOnly yields "12345" and maxDigits is 3, the
        // result is "123". Null means no limit, 0 gives an empty string, and a negative value
        // makes take throw IllegalArgumentException.
        KeyboardType.Number, KeyboardType.Decimal ->
            LatinDigits.digitsOnly(latin).let { if (maxDigits != null) it.take(maxDigits) else it }
        else -> latin
    }
}

/**
 * Phone and numeric fields are laid out left to right when the requested
 * direction is ContentOrRtl. Any other direction from the caller is kept.
 */
private fun numberDirection(
    keyboardType: KeyboardType,
    textDirection: TextDirection,
): TextDirection =
    if ((keyboardType == KeyboardType.Phone ||
        keyboardType == KeyboardType.Number ||
        keyboardType == KeyboardType.Decimal) &&
        textDirection == TextDirection.ContentOrRtl
    ) TextDirection.Ltr else textDirection

/**
 * Field over a plain string. Typed text is reshaped before it is reported, and a
 * [value] that reshapes differently is reported back through [onValueChange]
 * after composition.
 */
@Composable
fun MzTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    kind: MzTextFieldKind = MzTextFieldKind.Text,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textDirection: TextDirection = TextDirection.ContentOrRtl,
    maxDigits: Int? = null,
) {
    // keepSymbols is derived from whether the caller supplied any visual transformation, so a
    // field that already has a display mask keeps its symbols.
    val shaped = shapeFieldText(value, password, keyboardType, maxDigits, visualTransformation !=
        VisualTransformation.None,)
    // SideEffect runs after each successful composition, so a value that differs from its shaped
    // form is pushed back to the caller. Until the caller stores it, the field displays shaped
    // while value still holds the raw text.
    SideEffect { if (shaped != value) onValueChange(shaped) }
    // The check uses the shaped text, so a value that shapes to empty still shows the placeholder.
    val showPlaceholder = shaped.isEmpty()
    // For example, Number with ContentOrRtl becomes Ltr, Text with ContentOrRtl stays
    // ContentOrRtl, and Number with Rtl stays Rtl.
    val direction = numberDirection(keyboardType, textDirection)
    MzTextFieldLayout(
        label = label,
        placeholder = placeholder,
        showPlaceholder = showPlaceholder,
        kind = kind,
        password = password,
        keyboardType = keyboardType,
        visualTransformation = visualTransformation,
        textDirection = direction,
        modifier = modifier,
    ) { textStyle, transformation, keyboardOptions, fieldModifier, decorationBox ->
        BasicTextField(
            value = shaped,
            onValueChange = {
                onValueChange(shapeFieldText(it, password, keyboardType, maxDigits, visualTransformation != VisualTransformation.None))
            },
            modifier = fieldModifier,
            textStyle = textStyle, keyboardOptions = keyboardOptions,
            singleLine = kind != MzTextFieldKind.Area,
            visualTransformation = transformation,
            decorationBox = decorationBox,
        )
    }
}

/**
 * [TextFieldValue] overload for hoisted state. A change whose text is already in
 * shape is passed on unchanged; otherwise the reshaped text is passed on with the
 * cursor at its end.
 */
@Composable
fun MzTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    kind: MzTextFieldKind = MzTextFieldKind.Text,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textDirection: TextDirection = TextDirection.ContentOrRtl,
    maxDigits: Int? = null,
) {
    // Unlike the String overload, this one neither reshapes the incoming value nor reports it
    // back. Only edits made in the field are shaped, so hoisted state that is set elsewhere is
    // drawn as given.
    val showPlaceholder = value.text.isEmpty()
    val direction = numberDirection(keyboardType, textDirection)
    // When shaping changes the text, the selection collapses to the end of the shaped text,
    // because the old offsets may not fit it. Other fields of the change are kept by copy. When
    // the text is already in shape, the change is passed on with its selection intact.
    MzTextFieldLayout(
        label = label,
        placeholder = placeholder,
        showPlaceholder = showPlaceholder,
        kind = kind,
        password = password,
        keyboardType = keyboardType,
        visualTransformation = visualTransformation,
        textDirection = direction,
        modifier = modifier,
    ) { textStyle, transformation, keyboardOptions, fieldModifier, decorationBox ->
        BasicTextField(
            value = value,
            onValueChange = { next ->
                val latin = shapeFieldText(next.text, password, keyboardType, maxDigits, visualTransformation != VisualTransformation.None)
                onValueChange(
                    if (latin == next.text) next
                    else next.copy(
                        text = latin,
                        selection = TextRange(latin.length),
                    ),
                )
            },
            modifier = fieldModifier,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            singleLine = kind != MzTextFieldKind.Area,
            visualTransformation = transformation,
            decorationBox = decorationBox,
        )
    }
}

/**
 * Draws the bold label, a gap of m.labelGap, and then whatever the field slot composes. The slot
 * receives the body text style with the resolved direction, the transformation and keyboard
 * options after password handling, a modifier that gives the field full width, a fixed height, a
 * 1dp border and 14dp horizontal padding, and a decoration box that overlays the placeholder and,
 * for Select, a chevron.
 */
@Composable
private fun MzTextFieldLayout(
    label: String,
    placeholder: String,
    showPlaceholder: Boolean,
    kind: MzTextFieldKind,
    password: Boolean,
    keyboardType: KeyboardType,
    visualTransformation: VisualTransformation,
    textDirection: TextDirection,
    modifier: Modifier,
    field: @Composable (
        TextStyle,
        VisualTransformation,
        KeyboardOptions,
        Modifier,
        @Composable (@Composable () -> Unit) -> Unit,
    ) -> Unit,
) {
    val p = LocalPriterioColors.current
    val m = LocalPriterioMetrics.current
    val onSurface = MaterialTheme.colorScheme.onSurface
    val shape = RoundedCornerShape(m.radiusInput)
    // Area fields use m.textareaHeight, and every other kind uses m.inputHeight. Area is also the
    // only kind that the callers make multi-line.
    val height = if (kind == MzTextFieldKind.Area) m.textareaHeight else m.inputHeight
    // textDirection arrives already adjusted by numberDirection, so numeric text is laid out left
    // to right inside the field.
    val textStyle =
        MaterialTheme.typography.bodyLarge.copy(color = onSurface, textDirection = textDirection)
    val decoration: @Composable (@Composable () -> Unit) -> Unit = { inner ->
        val select = kind == MzTextFieldKind.Select
        Box(modifier = Modifier.fillMaxSize()) {
            // Select fields keep end space free for the chevron.
            Box(
                modifier = Modifier.fillMaxSize().padding(end = if (select) 28.dp else 0.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shares the Box with inner(), so both start at CenterStart and
                // the placeholder sits under the cursor while the text is empty.
                if (showPlaceholder && placeholder.isNotEmpty()) {
                    Text(text = placeholder, color = p.placeholder, fontSize = m.fontSizeInput)
                }
                inner()
            }
            // The chevron is for display only: contentDescription is null and no click handler is
            // attached here.
            if (select) {
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = null,
                    modifier = Modifier.align(Alignment.CenterEnd),
                    tint = p.placeholder,
                )
            }
        }
    }
    Column(modifier = modifier) {
        Text(
            text = label, color = onSurface, fontSize = m.fontSizeLabel,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(m.labelGap))
        // password overrides both the caller's transformation and keyboard type, so a password
        // field is always masked and always gets the Password keyboard.
        val resolvedTransformation = if (password) PasswordVisualTransformation() else visualTransformation
        val resolvedKeyboard = KeyboardOptions(
            keyboardType = if (password) KeyboardType.Password else keyboardType
        )
        // The border comes before the padding in the chain, so it is drawn at the outer bounds and
        // the 14dp inset keeps the text and the chevron inside the outline.
        field(
            textStyle, resolvedTransformation, resolvedKeyboard,
            Modifier
                .fillMaxWidth()
                .height(height)
                .border(1.dp, p.line, shape)
                .padding(horizontal = 14.dp),
            decoration,
        )
    }
}
