package com.priterio.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.priterio.app.R
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Profile
import com.priterio.designsystem.LatinDigits
import com.priterio.designsystem.component.MzTextField

@Composable
fun LoginScreen(
    onDone: (Profile) -> Unit,
    onBrowse: () -> Unit,
) {
    val repository = LocalRepository.current
    // viewModel() keeps one instance per owner, so this factory runs only on first creation and
    // later changes to LocalRepository do not reach an existing AuthViewModel.
    val viewModel: AuthViewModel = viewModel(
        factory = viewModelFactory { initializer { AuthViewModel(repository) } }
    )
    // The rememberSaveable fields keep the form, the OTP step and the chosen mode across
    // recreation of the screen.
    val identifier = rememberSaveable { mutableStateOf("") }
    val otp = rememberSaveable { mutableStateOf("") }
    val otpReady = rememberSaveable { mutableStateOf(false) }
    val sentTo = rememberSaveable { mutableStateOf("") }
    val usePassword = rememberSaveable { mutableStateOf(false) }
    val password = rememberSaveable { mutableStateOf("") }
    // Terms start accepted, so the buttons can be enabled without touching the checkbox.
    val termsAccepted = rememberSaveable { mutableStateOf(true) }
    val showTerms = rememberSaveable { mutableStateOf(false) }
    // Unlike the fields above, this count uses remember, so it starts again at 0 after recreation.
    val cooldown = remember { mutableIntStateOf(0) }

    // Keep the stored identifier normalized to Latin digits.
    LatinDigits.shapeLoginIdentifier(identifierValue(identifier)).let {
        // The comparison writes state only when shaping changed the text. An unconditional write
        // during composition would schedule another recomposition every time.
        if (it != identifierValue(identifier)) setIdentifierValue(identifier, it)
    }

    // The SMS listener exists only while the cooldown is running and code login is selected. A
    // received code fills the OTP and opens its field.
    if (codeCooldown(cooldown) > 0 && !usePasswordLogin(usePassword)) {
        SmsCodeConsent(
            expectedCode = codeCooldown(cooldown),
            onCodeReceived = { code ->
                setOtpValue(otp, code)
                setShowOtpField(otpReady, true)
            },
        )
    }

    if (showTermsDialog(showTerms)) {
        TermsDialog(
            onDismiss = { setShowTermsDialog(showTerms, false) },
            onAccept = {
                setTermsAccepted(termsAccepted, true)
                setShowTermsDialog(showTerms, false)
            },
        )
    }

    // The outer Box lets the build stamp sit over the scrolling column without scrolling with it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start,
    ) {
        // Decorative hero image.
        // The image fades to pure white at the bottom so it melts seamlessly into the form.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp)
                .background(Color(0xFFF7F4EF)),
        ) {
            Image(
                painter = painterResource(R.drawable.login_hero),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // Bottom fade — gradually transitions the image into solid white.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(90.dp)
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.6f to Color.White.copy(alpha = 0.7f),
                            1f to Color.White,
                        )
                    ),
            )
            Row(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Both the close mark and the text leave through onBrowse without signing in.
                Text("×", Modifier.clickable(onClick = onBrowse), fontSize = 22.sp)
                Text(
                    "فعلاً مشاهده می‌کنم",
                    Modifier.clickable(onClick = onBrowse),
                    color = Ink,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Column(Modifier.padding(horizontal = 20.dp, vertical = 18.dp)) {
            Text("به مزایدو خوش آمدید.", fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text("با ایمیل یا شماره موبایل کد ورود بگیرید.", color = com.priterio.designsystem.LocalPriterioColors.current.muted)
            Spacer(Modifier.height(18.dp))
            // Identifier values stay in Latin 0-9 and are shown left-to-right.
            MzTextField(
                value = LatinDigits.shapeLoginIdentifier(identifierValue(identifier)),
                onValueChange = {
                    val sanitized = LatinDigits.shapeLoginIdentifier(it)
                    setIdentifierValue(identifier, sanitized)
                    setShowOtpField(otpReady, false)
                    setOtpValue(otp, "")
                },
                label = "ایمیل یا موبایل",
                placeholder = "you@example.com یا ۰۹۱۲xxxxxxx",
                keyboardType = KeyboardType.Email,
                textDirection = TextDirection.Ltr,
            )

            if (showOtpField(otpReady)) {
                Spacer(Modifier.height(18.dp))
                OtpCodeField(
                    value = otpValue(otp),
                    onValueChange = { setOtpValue(otp, it) },
                )
                // ltrIsolate keeps an email or phone number in its left-to-right order inside the
                // Persian sentence.
                if (sentToText(sentTo).isNotBlank()) {
                    Text(
                        "کد به ${ltrIsolate(sentToText(sentTo))} فرستاده شد.",
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        color = com.priterio.designsystem.LocalPriterioColors.current.faint,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            if (usePasswordLogin(usePassword)) {
                Spacer(Modifier.height(12.dp))
                MzTextField(
                    value = passwordValue(password),
                    onValueChange = { setPasswordValue(password, it) },
                    label = "رمز عبور",
                    placeholder = "حداقل ۸ نویسه",
                    isPassword = true,
                    keyboardType = KeyboardType.Password,
                )
            }
            Row(
                modifier = Modifier.padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This box is the only control that toggles acceptance. Tapping the terms text
                // opens the dialog instead, and accepting there also sets the flag.
                Box(
                    modifier = Modifier
                        .size(20.dp)
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (termsAccepted(termsAccepted)) MaterialTheme.colorScheme.primary else Color.White)
                        .border(
                            1.5.dp,
                            if (termsAccepted(termsAccepted)) MaterialTheme.colorScheme.primary else Color(0xFFCFCBC4),
                            RoundedCornerShape(6.dp),
                        )
                        .clickable { setTermsAccepted(termsAccepted, !termsAccepted(termsAccepted)) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (termsAccepted(termsAccepted)) {
                        Text("✓", color = Color.White, fontSize = 12.sp)
                    }
                }
                Text(text = "  ", fontSize = 13.sp)
                Text(
                    "قوانین استفاده و حریم خصوصی",
                    modifier = Modifier.clickable { setShowTermsDialog(showTerms, true) },
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(" را می‌پذیرم.", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // The view model's error is shown above whichever action button the branches below
            // render.
            viewModel.state.error?.let { ErrorText(it) }

            // Password mode takes precedence over the OTP step, even when otpReady is still true
            // from an earlier request.
            if (usePasswordLogin(usePassword)) {
                // The 8-character minimum matches the field's placeholder. Every branch also needs
                // accepted terms and no request in flight.
                val passwordReady = termsAccepted(termsAccepted) && !viewModel.state.loading &&
                    LatinDigits.loginIdentifierReady(identifierValue(identifier)) &&
                    passwordValue(password).length >= 8
                Primary("ورود با رمز", enabled = passwordReady) {
                    onPasswordLogin(viewModel, identifier, password, onDone)
                }
                Spacer(Modifier.height(10.dp))
                Ghost("ساخت حساب با همین رمز") {
                    onCreateAccount(viewModel, identifier, password, onDone)
                }
            } else if (!showOtpField(otpReady)) {
                // Before a code is requested, only a ready identifier is checked. The OTP field is
                // still hidden.
                val requestReady = termsAccepted(termsAccepted) && !viewModel.state.loading &&
                    LatinDigits.loginIdentifierReady(identifierValue(identifier))
                Primary("دریافت کد", enabled = requestReady) {
                    onRequestCode(viewModel, cooldown, identifier, sentTo, otpReady)
                }
            } else {
                // The login button enables only at exactly 5 characters. For example, 4 or 6
                // characters keep it disabled.
                val ready = termsAccepted(termsAccepted) && !viewModel.state.loading && otpValue(otp).length == 5
                Primary("ورود", enabled = ready) {
                    onOtpLogin(viewModel, identifier, otp, onDone)
                }
                Spacer(Modifier.height(10.dp))
                Ghost("ارسال دوباره") {
                    onResendCode(viewModel, cooldown, identifier, sentTo, otpReady)
                }
            }
            Spacer(Modifier.height(16.dp))
            Text(
                if (usePasswordLogin(usePassword)) "ورود با کد" else "ورود با رمز عبور",
                modifier = Modifier.fillMaxWidth().clickable {
                    // Switching modes clears nothing. The identifier, password, OTP and otpReady
                    // keep their values, so returning to code mode resumes the earlier step.
                    setUsePasswordLogin(usePassword, !usePasswordLogin(usePassword))
                },
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
    // AbsoluteAlignment pins the stamp to the physical bottom-left corner regardless of
    // right-to-left layout.
    BuildStamp(Modifier.align(AbsoluteAlignment.BottomLeft).padding(start = 8.dp, bottom = 6.dp))
    }
}
