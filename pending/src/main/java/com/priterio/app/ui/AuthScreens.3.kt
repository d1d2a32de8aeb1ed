package com.priterio.app.ui

import android.graphics.Color
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.priterio.designsystem.LocalPriterioColors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay

@Composable
fun LoginScreen(
    viewModel: AuthViewModel,
    onAuthenticated: (String) -> Unit,
) {
    val colors = LocalPriterioColors.current
    var mobile by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    // Only the request timestamp is saveable. secondsLeft is recomputed from it, so the countdown
    // resumes correctly after recreation.
    var lastOtpRequestAtMillis by rememberSaveable { mutableStateOf(0L) }
    var secondsLeft by remember { mutableIntStateOf(0) }
    var infoMessage by remember { mutableStateOf("") }
    var otpRequestCount by remember { mutableIntStateOf(0) }

    val normalizedMobile = normalizeIranianMobile(mobile)
    // The name is trimmed so that spaces alone do not meet the two-character minimum.
    val nameValid = displayName.trim().length >= 2
    val mobileValid = normalizedMobile != null
    val codeValid = code.filter { it.isDigit() }.length == 5

    val minResendDelayMillis = 120_000L
    val resendAvailableAtMillis = lastOtpRequestAtMillis + minResendDelayMillis

    fun remainingSeconds(nowMillis: Long): Int {
        val remainingMillis = resendAvailableAtMillis - nowMillis
        return if (remainingMillis > 0) {
            ((remainingMillis + 999L) / 1000L).toInt().coerceAtLeast(1)
        } else {
            0
        }
    }

    // Each new code request restarts the resend countdown.
    LaunchedEffect(otpRequestCount) {
        if (otpRequestCount > 0) {
            // A counter is the key rather than the timestamp, so every request restarts the
            // countdown, even several in a row. The time is taken when the effect runs, not at the
            // click.
            lastOtpRequestAtMillis = System.currentTimeMillis()
        }
    }

    LaunchedEffect(lastOtpRequestAtMillis) {
        // Each tick recomputes from the wall clock rather than decrementing, so delay drift does
        // not add up. The loop stops at 0 and restarts whenever the timestamp changes.
        while (true) {
            val nowMillis = System.currentTimeMillis()
            secondsLeft = remainingSeconds(nowMillis)
            if (secondsLeft <= 0) break
            delay(1_000)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.Bottom,
    ) {
        AuthCard(
            title = "شروع اشتراک و دریافت سرور",
            subtitle = "فقط ۱۲۰ دقیقه روزانه",
            leadingIcon = "☎",
        ) {
            if (infoMessage.isNotBlank()) {
                Text(
                    text = infoMessage,
                    color = colors.positive,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = "نام تمایز",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            BasicTextField(
                value = displayName,
                onValueChange = { displayName = it },
                textStyle = TextStyle(
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Start,
                    textDirection = TextDirection.Content,
                ),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { innerTextField ->
                    FieldShell(
                        icon = "☆",
                        placeholder = "مثلاً دستگاه علی، دستگاه لپتاپ",
                        text = displayName,
                        mismatch = displayName.isNotBlank() && !nameValid,
                    ) { innerTextField() }
                },
            )

            Text(
                text = "شماره موبایل",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            BasicTextField(
                value = mobile,
                onValueChange = { value ->
                    mobile = value
                    codeSent = false
                    lastOtpRequestAtMillis = 0L
                    secondsLeft = 0
                },
                textStyle = TextStyle(
                    color = colors.textPrimary,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Start,
                    textDirection = TextDirection.Content,
                ),
                cursorBrush = SolidColor(colors.accent),
                modifier = Modifier.fillMaxWidth(),
                decorationBox = { innerTextField ->
                    FieldShell(
                        icon = "☎",
                        placeholder = "09xxxxxxxxx",
                        text = mobile,
                        mismatch = mobile.isNotBlank() && !mobileValid,
                    ) { innerTextField() }
                },
            )

            if (mobile.isNotBlank() && !mobileValid) {
                Text(
                    text = "فقط شماره ایران مثل 09120000000",
                    color = colors.danger,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black,
                )
            }

            if (codeSent) {
                Text(
                    text = "کد ۵ رقمی تایید",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )

                OtpCodeField(
                    value = code,
                    onValueChange = { code = otpDigits(it) },
                )
            }

            PrimaryAuthButton(
                text = if (codeSent) "🛡️ ثبت و یافتن پهناترین مسیر" else "📩 ارسال کد تایید",
                enabled = if (codeSent) (codeValid && nameValid) else (mobileValid && nameValid),
                onClick = if (codeSent) {
                    {
                        viewModel.verifyCode(mobile, code) { onAuthenticated(it) }
                    }
                } else {
                    {
                        // The counter is bumped before the request, so the resend countdown starts
                        // whether or not the callback runs.
                        otpRequestCount++
                        viewModel.requestCode(mobile) { info ->
                            infoMessage = info
                            codeSent = true
                        }
                    }
                },
            )

            if (codeSent) {
                val canResend = mobileValid && secondsLeft <= 0
                TextButton(
                    enabled = canResend,
                    onClick = {
                        otpRequestCount++
                        viewModel.requestCode(mobile) { info ->
                            infoMessage = info
                            codeSent = true
                        }
                    },
                ) {
                    Text(
                        text = if (secondsLeft > 0) "ارسال مجدد بعد از ${secondsLeft} ثانیه" else "ارسال مجدد کد تایید",
                        color = if (canResend) colors.accent else colors.textMuted,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }

            // This hint appears only before a code is sent and once either field has some input.
            val showDisabledState = !codeSent && (displayName.isNotBlank() || mobile.isNotBlank())
            if (showDisabledState) {
                AggregatedMessage(
                    kind = MessageKind.Info,
                    title = "برای فعال شدن دکمه، هم نام تمایز و هم شماره موبایل را وارد کنید.",
                )
            }
        }
    }
}


@Composable
private fun OtpCodeField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    val colors = LocalPriterioColors.current
    val sanitized = otpDigits(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val suppressNextAutofillCallback = remember { AtomicBoolean(false) }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "کد ورود",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        Spacer(modifier = Modifier.height(10.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // The boxes are forced left-to-right so the digits keep their order inside the
            // right-to-left Persian layout.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                OtpCodeFieldContent(
                    value = sanitized,
                    colors = colors,
                )
            }
            // Invisible EditText on top of the boxes so the system can autofill the SMS code.
            AndroidView(
                factory = { context ->
                    EditText(context).apply {
                        // The EditText is drawn fully invisible so only the Compose boxes show. It
                        // still takes keyboard input and SMS autofill.
                        background = null
                        setTextColor(Color.TRANSPARENT)
                        setHintTextColor(Color.TRANSPARENT)
                        isCursorVisible = false
                        isSingleLine = true
                        gravity = Gravity.CENTER
                        textDirection = View.TEXT_DIRECTION_LTR
                        layoutDirection = View.LAYOUT_DIRECTION_LTR
                        inputType = InputType.TYPE_CLASS_NUMBER
                        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                        setAutofillHints("smsOTPCode")
                        addTextChangedListener(
                            OtpTextWatcher(
                                suppressNextAutofillCallback = suppressNextAutofillCallback,
                                onValueChange = { updated -> currentOnValueChange(otpDigits(updated)) },
                            ),
                        )
                        // Focus is posted so it is requested after the view is attached.
                        post { requestFocus() }
                    }
                },
                modifier = Modifier.size(292.dp, 60.dp),
                update = { editText ->
                    val visibleText = editText.text.toString()
                    if (visibleText != sanitized) {
                        // The flag is raised before setText because setText calls afterTextChanged
                        // synchronously, and the watcher would otherwise echo this value back
                        // through onValueChange. It is cleared again afterward in case no callback
                        // fired, so the next real keystroke is not swallowed.
                        suppressNextAutofillCallback.set(true)
                        editText.setText(sanitized)
                        editText.setSelection(sanitized.length)
                        suppressNextAutofillCallback.set(false)
                    }
                },
            )
        }
    }
}


/**
 * Digits are normalized before filtering so Persian and Arabic-Indic input counts, and the result
 * is capped at 5. For example, "۱۲-۳۴۵۶" gives "12345".
 */
fun otpDigits(value: String): String {
    return normalizeDigits(value)
        .filter { it.isDigit() }
        .take(5)
}


/**
 * A "#digits" token wins, and the last one is used. Otherwise the last standalone run of 4 to 8
 * digits is taken. Either result is cut to its first 5 digits, and the function returns "" when
 * nothing matches. For example, "12345 ... #54321" gives "54321".
 */
fun otpFromSms(message: String): String {
    // The regex \d matches only ASCII digits here, so the message is normalized first.
    val normalizedMessage = normalizeDigits(message)
    val explicitCode = Regex("#(\\d{4,8})")
        .findAll(normalizedMessage)
        .lastOrNull()
        ?.groupValues
        ?.get(1)

    if (explicitCode != null) return otpDigits(explicitCode)

    val fallbackCode = Regex("(?<!\\d)(\\d{4,8})(?!\\d)")
        .findAll(normalizedMessage)
        .lastOrNull()
        ?.groupValues
        ?.get(1)

    return otpDigits(fallbackCode.orEmpty())
}


private class OtpTextWatcher(
    private val suppressNextAutofillCallback: AtomicBoolean,
    private val onValueChange: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // getAndSet clears the flag as it reads it, so exactly one programmatic change is ignored
        // and later input is delivered.
        if (suppressNextAutofillCallback.getAndSet(false)) return
        onValueChange(s?.toString().orEmpty())
    }
}


// Maps Persian and Arabic-Indic digits to ASCII digits.
private fun normalizeDigits(value: String): String = buildString {
    value.forEach { char ->
        append(
            when (char) {
                in '۰'..'۹' -> ('0' + (char - '۰'))
                in '٠'..'٩' -> ('0' + (char - '٠'))
                else -> char
            },
        )
    }
}
