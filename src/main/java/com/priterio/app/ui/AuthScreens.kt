/*
 * Builds the sign-in and identity-verification screens in Compose, plus helpers that bind a screen
 * to a keyed ResourceViewModel loaded from the repository. resource creates or reuses the model
 * for a key and registers it with the surrounding refresh host while it is in composition.
 * walletResource and auctionResource add a revision check on top of it, so they reload when a
 * revision value moves. LoginScreen keeps its form in saveable states, read and written through
 * small private helpers, and drives AuthViewModel for code request, code login or password login;
 * a code from typing, system autofill or an incoming SMS always passes through otpDigits.
 * KycScreen prefills from the loaded profile and sends the national id and converted birth date
 * through the model's act call.
 */
package com.priterio.app.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color as AndroidColor
import android.provider.Telephony
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.priterio.app.R
import com.priterio.app.data.Auction
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Profile
import com.priterio.app.data.Wallet
import com.priterio.designsystem.LatinDigits
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics
import com.priterio.designsystem.PriterioColors
import com.priterio.designsystem.component.MzBottomSheet
import com.priterio.designsystem.component.MzDialog
import com.priterio.designsystem.component.MzTextField
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Number of digits in a login code. otpDigits cuts to this length, the code field draws this many
 * boxes, the SMS listener passes on only codes of exactly this length, and the login button needs
 * this many digits.
 */
const val OtpLength = 5

/**
 * Returns the ResourceViewModel stored under key in the current ViewModel store. It is created
 * with the repository from LocalRepository and the given loader only the first time; later calls
 * with the same key get the existing model, so a loader passed then is not used. When a
 * LocalRefreshHost is present, the model is tracked while this call stays in composition and
 * untracked on dispose. If the host or model changes, the effect restarts and the old pair is
 * untracked first.
 */
@Composable
fun <T : Any> resource(
    key: String,
    loader: suspend (PriterioRepository) -> T,
): ResourceViewModel<T> {
    val repository = LocalRepository.current
    val viewModel = viewModel<ResourceViewModel<T>>(key = key) {
        ResourceViewModel(repository, loader)
    }
    val refreshHost = LocalRefreshHost.current
    // With no host in scope, no effect is set up and the model is never tracked.
    refreshHost?.let { host ->
        DisposableEffect(host, viewModel) {
            host.track(viewModel)
            onDispose {
                host.untrack(viewModel)
            }
        }
    }
    return viewModel
}

/**
 * Wallet model under key that reloads when the shared WalletRevision value differs from the
 * revision stored on the model. The seen revision is kept on the view model, not in composition,
 * so it outlives recomposition and configuration changes. Coming back to the screen reloads only
 * if the revision changed in the meantime.
 */
@Composable
fun walletResource(key: String): ResourceViewModel<Wallet> {
    // Remembered so the same lambda instance is passed on each recomposition; resource uses it
    // only when the model is first created.
    val loader: suspend (PriterioRepository) -> Wallet = remember {
        { repository -> repository.wallet() }
    }
    // Refresh whenever the wallet revision differs from the one this model last saw.
    val viewModel = resource(key, loader)
    // A changed revision changes the effect's key below, which restarts the effect.
    val revision = WalletRevision.value
    // Keyed on model and revision. A restart with an unchanged revision finds seenWalletRevision
    // equal and does nothing, so recomposition alone never reloads.
    LaunchedEffect(viewModel, revision) {
        if (viewModel.seenWalletRevision != revision) {
            viewModel.seenWalletRevision = revision
            viewModel.refresh()
        }
    }
    return viewModel
}

/**
 * Auction model for id, stored under the caller's key. Unlike the wallet variant, it never
 * refreshes on the first revision it sees for a model. Example: seen null and revision 3 records 3
 * with no reload; a later revision 4 records 4 and refreshes; a restart while still at 4 does
 * nothing.
 */
@Composable
fun auctionResource(key: String, id: String): ResourceViewModel<Auction> {
    // Remembered per id so the lambda captures the id in use when the model is first created.
    val loader: suspend (PriterioRepository) -> Auction = remember(id) {
        { repository -> repository.auction(id) }
    }
    // Refresh when this auction's revision changes after it was first recorded.
    val viewModel = resource(key, loader)
    val revision = AuctionRevision.of(id)
    LaunchedEffect(viewModel, revision) {
        val previous = viewModel.seenAuctionRevision
        viewModel.seenAuctionRevision = revision
        // The first observed revision only gets recorded; later changes trigger a refresh.
        if (previous != null && previous != revision) {
            viewModel.refresh()
        }
    }
    return viewModel
}

/**
 * Sign-in form with three modes: code request, code entry and password. onDone receives the
 * Profile from a successful login or account creation. onBrowse is called by both links in the top
 * row and leaves without signing in. Form fields live in rememberSaveable states, so they survive
 * configuration changes; the cooldown counter uses plain remember.
 */
@Composable
fun LoginScreen(
    onDone: (Profile) -> Unit,
    onBrowse: () -> Unit,
) {
    val repository = LocalRepository.current
    // The factory runs only when the store holds no AuthViewModel yet, so it captures the
    // repository present at first composition.
    val viewModel: AuthViewModel = viewModel(
        factory = viewModelFactory { initializer { AuthViewModel(repository) } }
    )
    val identifier = rememberSaveable { mutableStateOf("") }
    val otp = rememberSaveable { mutableStateOf("") }
    val otpReady = rememberSaveable { mutableStateOf(false) }
    val sentTo = rememberSaveable { mutableStateOf("") }
    val usePassword = rememberSaveable { mutableStateOf(false) }
    val password = rememberSaveable { mutableStateOf("") }
    // The terms box starts ticked; every submit button below requires it.
    val termsAccepted = rememberSaveable { mutableStateOf(true) }
    val showTerms = rememberSaveable { mutableStateOf(false) }
    // Seconds left before another code may be requested; the coroutine started in onRequestCode
    // counts it down. Because it is plain remember, it starts again at 0 when the activity is
    // recreated, and the SMS listener is then not composed.
    val cooldown = remember { mutableIntStateOf(0) }

    // Keep the stored identifier normalized to Latin digits.
    LatinDigits.shapeLoginIdentifier(identifierValue(identifier)).let {
        if (it != identifierValue(identifier)) setIdentifierValue(identifier, it)
    }

    // The SMS listener is composed only while a cooldown runs and password mode is off. When
    // either condition stops holding, it leaves composition and its receiver is disposed. A
    // received code fills the code state and opens the code field even if that field was closed.
    if (codeCooldown(cooldown) > 0 && !usePasswordLogin(usePassword)) {
        SmsCodeConsent(
            cooldownSeconds = codeCooldown(cooldown),
            onCodeReceived = { code ->
                setOtpValue(otp, code)
                setShowOtpField(otpReady, true)
            },
        )
    }

    // Accepting ticks the terms box and closes the dialog. Dismissing only closes it and leaves
    // the box as it was.
    if (showTermsDialog(showTerms)) {
        TermsDialog(
            onDismiss = { setShowTermsDialog(showTerms, false) },
            onAccept = {
                setTermsAccepted(termsAccepted, true)
                setShowTermsDialog(showTerms, false)
            },
        )
    }

    // The outer box exists so BuildStamp can be pinned to a corner over the scrolling column.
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
            // Row over the top of the image: the close mark and the text link both call onBrowse.
            Row(
                Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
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

            // Editing the identifier closes this field and clears the code, so after any edit the
            // user must request a new code.
            if (showOtpField(otpReady)) {
                Spacer(Modifier.height(18.dp))
                OtpCodeField(
                    value = otpValue(otp),
                    onValueChange = { setOtpValue(otp, it) },
                )
                // sentTo holds the masked destination passed back by requestCode. It is wrapped by
                // ltrIsolate before being placed in the sentence.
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
            // Shown only in password mode. If a code was already sent, the code field above can
            // stay open alongside it.
            if (usePasswordLogin(usePassword)) {
                Spacer(Modifier.height(12.dp))
                MzTextField(
                    value = passwordValue(password),
                    onValueChange = { setPasswordValue(password, it) },
                    label = "رمز عبور",
                    placeholder = "حداقل ۸ نویسه",
                    password = true,
                    keyboardType = KeyboardType.Password,
                )
            }
            Row(
                modifier = Modifier.padding(vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Hand-drawn checkbox: fill and border follow termsAccepted, and a tap flips it.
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
            // Error from the last AuthViewModel call, shown in every mode.
            viewModel.state.error?.let { ErrorText(it) }

            // Password mode takes precedence. Otherwise the request button shows until a code has
            // been sent, and after that the login and resend buttons. Each enabled check includes
            // termsAccepted and no request in flight.
            if (usePasswordLogin(usePassword)) {
                // Example: with an identifier that passes loginIdentifierReady and a 7-character
                // password, the button stays disabled; the 8th character enables it.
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
                val requestReady = termsAccepted(termsAccepted) && !viewModel.state.loading &&
                    LatinDigits.loginIdentifierReady(identifierValue(identifier))
                Primary("دریافت کد", enabled = requestReady) {
                    onRequestCode(viewModel, cooldown, identifier, sentTo, otpReady)
                }
            } else {
                // Login needs exactly OtpLength digits. Every write to otp goes through otpDigits,
                // so it never holds more.
                val ready = termsAccepted(termsAccepted) && !viewModel.state.loading && otpValue(otp).length == OtpLength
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
                    // Toggling the mode keeps each field's content. Switching back to code mode
                    // shows whichever code stage was active.
                    setUsePasswordLogin(usePassword, !usePasswordLogin(usePassword))
                },
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
    // AbsoluteAlignment keeps the stamp on the physical left even in a right-to-left layout.
    BuildStamp(Modifier.align(AbsoluteAlignment.BottomLeft).padding(start = 8.dp, bottom = 6.dp))
    }
}

// The login form's state, read and written through these helpers.
private fun identifierValue(state: MutableState<String>): String = state.value
private fun setIdentifierValue(state: MutableState<String>, value: String) { state.value = value }
private fun otpValue(state: MutableState<String>): String = state.value
/**
 * Every write of the code passes through otpDigits, so the state holds at most OtpLength digits,
 * whether the code was typed, autofilled or read from SMS.
 */
private fun setOtpValue(state: MutableState<String>, value: String) { state.value = otpDigits(value) }
private fun showOtpField(state: MutableState<Boolean>): Boolean = state.value
private fun setShowOtpField(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun sentToText(state: MutableState<String>): String = state.value
private fun usePasswordLogin(state: MutableState<Boolean>): Boolean = state.value
private fun setUsePasswordLogin(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun passwordValue(state: MutableState<String>): String = state.value
private fun setPasswordValue(state: MutableState<String>, value: String) { state.value = value }
private fun termsAccepted(state: MutableState<Boolean>): Boolean = state.value
private fun setTermsAccepted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun showTermsDialog(state: MutableState<Boolean>): Boolean = state.value
private fun setShowTermsDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun codeCooldown(state: MutableIntState): Int = state.intValue

/** Seconds before another code may be asked for; the backend refuses earlier requests too. */
private const val ResendCooldownSeconds = 60

/**
 * Password login with an empty name. The identifier goes in the email slot even when it is a
 * mobile number.
 */
private fun onPasswordLogin(
    viewModel: AuthViewModel,
    identifier: MutableState<String>,
    password: MutableState<String>,
    onDone: (Profile) -> Unit,
) = viewModel.submit(register = false, name = "", email = identifier.value, password = password.value, onSuccess = onDone)

/**
 * Same call as password login but with register = true. Both report the resulting Profile to
 * onDone through submit's onSuccess.
 */
private fun onCreateAccount(
    viewModel: AuthViewModel,
    identifier: MutableState<String>,
    password: MutableState<String>,
    onDone: (Profile) -> Unit,
) = viewModel.submit(register = true, name = "", email = identifier.value, password = password.value, onSuccess = onDone)

/** Asks for a code; once sent, the code field opens and the resend cooldown starts. */
private fun onRequestCode(
    viewModel: AuthViewModel,
    cooldown: MutableIntState,
    identifier: MutableState<String>,
    sentTo: MutableState<String>,
    otpReady: MutableState<Boolean>,
) = viewModel.requestCode(identifier.value) { masked ->
    sentTo.value = masked
    // These writes run inside the callback handed to requestCode, so the field opens and the
    // cooldown starts only when that callback runs, not on the tap itself.
    otpReady.value = true
    cooldown.intValue = ResendCooldownSeconds
    // The countdown runs in viewModelScope, so it is tied to the view model rather than to the
    // composition.
    viewModel.viewModelScope.launch {
        // Example: from 60, one is subtracted after each 1-second delay, reaching 0 after about 60
        // seconds. The loop then ends, and the SMS listener leaves composition.
        while (cooldown.intValue > 0) {
            delay(1_000)
            cooldown.intValue -= 1
        }
    }
}

/** A resend asks again; a request inside the cooldown is refused with the backend's message. */
private fun onResendCode(
    viewModel: AuthViewModel,
    cooldown: MutableIntState,
    identifier: MutableState<String>,
    sentTo: MutableState<String>,
    otpReady: MutableState<Boolean>,
) = onRequestCode(viewModel, cooldown, identifier, sentTo, otpReady)

/**
 * Sends the identifier and the current code. The button that calls this is enabled only with
 * OtpLength digits.
 */
private fun onOtpLogin(
    viewModel: AuthViewModel,
    identifier: MutableState<String>,
    otp: MutableState<String>,
    onDone: (Profile) -> Unit,
) = viewModel.verifyCode(identifier.value, otp.value, onDone)

/**
 * Listens for the code's SMS while the cooldown runs and hands over the code it carries. Android
 * delivers these messages only when the user has let the app read SMS; otherwise nothing arrives
 * and the code is typed.
 */
@Composable
private fun SmsCodeConsent(cooldownSeconds: Int, onCodeReceived: (String) -> Unit) {
    val context = LocalContext.current
    // rememberUpdatedState lets the long-lived receiver call the latest callback without
    // registering again on each recomposition.
    val onCode by rememberUpdatedState(onCodeReceived)
    // Keyed on context and on whether a cooldown runs, not on the seconds value. The per-second
    // countdown therefore leaves the registered receiver in place.
    DisposableEffect(context, cooldownSeconds > 0) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A long SMS can arrive in several parts; their bodies are joined in order before
                // the code is searched for.
                val text = Telephony.Sms.Intents.getMessagesFromIntent(intent).orEmpty()
                    .joinToString("") { it.messageBody.orEmpty() }
                // otpFromSms already cuts to OtpLength, so the length check only drops shorter
                // finds. Example: a 4-digit match "1234" is dropped, while "123456" is cut to
                // "12345" and passed on.
                otpFromSms(text).takeIf { it.length == OtpLength }?.let(onCode)
            }
        }
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), ContextCompat.RECEIVER_EXPORTED,
        )
        // Unregistered on dispose. That happens when the keys change, or when the caller stops
        // composing this because the cooldown reached 0 or password mode was chosen.
        onDispose { context.unregisterReceiver(receiver) }
    }
}

/** The terms page from the backend, with a button that accepts them. */
@Composable
private fun TermsDialog(onDismiss: () -> Unit, onAccept: () -> Unit) {
    // Loaded under a fixed key, so reopening the dialog reuses the terms model already in the
    // store.
    val terms = resource("content-terms") { it.content("terms") }
    MzDialog(onDismiss = onDismiss) {
        Text(terms.state.value?.title ?: "قوانین استفاده و حریم خصوصی", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(10.dp))
        Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
            // Loaded text takes precedence over an error, and the loading box shows only when
            // neither is set.
            when {
                terms.state.value != null -> Text(terms.state.value!!.body, lineHeight = 24.sp)
                terms.state.error != null -> ErrorText(terms.state.error!!)
                else -> LoadingBox()
            }
        }
        Spacer(Modifier.height(16.dp))
        Primary("می‌پذیرم", onClick = onAccept)
    }
}

/** The code as [OtpLength] boxes, the next empty one outlined in the brand colour. */
@Composable
private fun OtpCodeFieldContent(value: String, colors: PriterioColors) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The box at index value.length is the next to fill. With all OtpLength digits entered, no
        // box has that index, so none is outlined. Example: "12" outlines the third box.
        repeat(OtpLength) { index ->
            val current = index == value.length
            Box(
                Modifier.size(52.dp, 60.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .border(if (current) 2.dp else 1.dp, if (current) MaterialTheme.colorScheme.primary else colors.line, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // getOrNull gives null past the entered digits, so empty boxes show an empty
                // string.
                Text(value.getOrNull(index)?.toString().orEmpty(), fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}


/**
 * Code input made of drawn boxes with a transparent, number-only EditText laid over them. Typing,
 * paste and autofill reach the EditText, and the boxes only display the value. Text flows from the
 * EditText through OtpTextWatcher and otpDigits to onValueChange, then comes back as value. update
 * writes it into the EditText when the two differ, and an AtomicBoolean mutes the watcher during
 * that write so the echo is not reported again.
 */
@Composable
private fun OtpCodeField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    val colors = LocalPriterioColors.current
    // This cleaned value is used both for the drawn boxes and for the comparison in update. An
    // outside value with extra characters is therefore shown already cut to OtpLength digits.
    val sanitized = otpDigits(value)
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    // Shared by update and the watcher. Remembered so the same flag object lives as long as this
    // EditText.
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
            // The boxes are forced left-to-right so the first digit sits at the left even in a
            // right-to-left layout.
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
                        background = null
                        // Text, hint and background are hidden so only the drawn boxes show
                        // through; the view still takes focus and input.
                        setTextColor(AndroidColor.TRANSPARENT)
                        setHintTextColor(AndroidColor.TRANSPARENT)
                        isCursorVisible = false
                        isSingleLine = true
                        gravity = Gravity.CENTER
                        textDirection = View.TEXT_DIRECTION_LTR
                        layoutDirection = View.LAYOUT_DIRECTION_LTR
                        // Number input brings up a numeric keyboard. Each change is still filtered
                        // by otpDigits in the watcher callback.
                        inputType = InputType.TYPE_CLASS_NUMBER
                        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
                        // Autofill hint for SMS one-time codes, so the system can offer a received
                        // code into this view.
                        setAutofillHints("smsOTPCode")
                        // The callback reads currentOnValueChange, so the latest lambda is used
                        // even though the factory runs only once.
                        addTextChangedListener(
                            OtpTextWatcher(
                                suppressNextAutofillCallback = suppressNextAutofillCallback,
                                onValueChange = { updated -> currentOnValueChange(otpDigits(updated)) },
                            ),
                        )
                        // Focus is requested through post, after the view is attached, so the
                        // field is focused as soon as it appears.
                        post { requestFocus() }
                    }
                },
                modifier = Modifier.size(292.dp, 60.dp),
                update = { editText ->
                    val visibleText = editText.text.toString()
                    if (visibleText != sanitized) {
                        // The flag is set before setText so the watcher skips the afterTextChanged
                        // that this write causes; without it the echo would be reported back as a
                        // user edit. It is cleared afterwards in case no callback consumed it.
                        suppressNextAutofillCallback.set(true)
                        editText.setText(sanitized)
                        // The caret moves to the end so further input appends after the digits
                        // already present.
                        editText.setSelection(sanitized.length)
                        suppressNextAutofillCallback.set(false)
                    }
                },
            )
        }
    }
}


/**
 * Maps Persian and Arabic-Indic digits to ASCII, drops every non-digit and keeps the first
 * OtpLength digits. Example: "۱۲-۳4 56" becomes "12-34 56", then "123456", then "12345". isDigit
 * covers all Unicode digits, so digits from other scripts that normalizeDigits does not map are
 * kept as they are.
 */
fun otpDigits(value: String): String {
    return normalizeDigits(value)
        .filter { it.isDigit() }
        .take(OtpLength)
}


/**
 * Finds the code in an SMS body. It first looks for the last run of 4 to 8 digits right after a
 * "#"; failing that, it takes the last run of 4 to 8 digits not touching other digits. Either
 * result is cut by otpDigits, and no match gives an empty string. Digits are normalized first
 * because \d here matches only ASCII digits. Example: "Code 12345 #67890" gives "67890", and "Code
 * 12345 valid 2 min" gives "12345".
 */
fun otpFromSms(message: String): String {
    val normalizedMessage = normalizeDigits(message)
    val explicitCode = Regex("#(\\d{4,8})")
        .findAll(normalizedMessage)
        .lastOrNull()
        ?.groupValues
        ?.get(1)

    if (explicitCode != null) return otpDigits(explicitCode)

    // The lookarounds stop a longer number from matching in part. A 10-digit phone number in the
    // message is skipped instead of being read as a code.
    val fallbackCode = Regex("(?<!\\d)(\\d{4,8})(?!\\d)")
        .findAll(normalizedMessage)
        .lastOrNull()
        ?.groupValues
        ?.get(1)

    return otpDigits(fallbackCode.orEmpty())
}


/**
 * Reports only the final text after each edit. When the flag is set, it swallows exactly one
 * callback, and getAndSet clears it in the same step.
 */
private class OtpTextWatcher(
    private val suppressNextAutofillCallback: AtomicBoolean,
    private val onValueChange: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        if (suppressNextAutofillCallback.getAndSet(false)) return
        onValueChange(s?.toString().orEmpty())
    }
}


// Maps Persian and Arabic-Indic digits to ASCII digits.
private fun normalizeDigits(value: String): String = buildString {
    // Both digit ranges are contiguous in Unicode, so the offset from that range's zero gives the
    // value. Example: '۷' is 7 past '۰' and becomes '7'.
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

// Round numbered badge with a caption below, highlighted when the step is active.
@Composable
private fun KycStep(title: String, subtitle: String, active: Boolean) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(if (active) MaterialTheme.colorScheme.primary else Color(0xFFE7E5E0)), contentAlignment = Alignment.Center) {
            Text(title, color = if (active) Color.White else LocalPriterioColors.current.muted, fontWeight = FontWeight.Bold)
        }
        Text(subtitle, color = if (active) MaterialTheme.colorScheme.primary else LocalPriterioColors.current.muted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Identity form with first and last name, a 10-digit national id, a birth date picked from three
 * selects, and a consent box. The profile loads through resource under the key "kyc" and prefills
 * empty fields. On submit, model.act runs a block that patches the birth date when it converts,
 * then the national id, and then calls onDone. The second button goes straight to onDone without
 * calling the model.
 */
@Composable
fun KycScreen(
    onDone: () -> Unit,
    onBack: () -> Unit,
) {
    val model = resource("kyc") { it.profile() }
    var firstName by rememberSaveable { mutableStateOf("") }
    var lastName by rememberSaveable { mutableStateOf("") }
    var nationalId by rememberSaveable { mutableStateOf("") }
    var day by rememberSaveable { mutableStateOf("") }
    var month by rememberSaveable { mutableStateOf("") }
    var year by rememberSaveable { mutableStateOf("") }
    var checked by rememberSaveable { mutableStateOf(false) }
    val profile = model.state.value

    // Prefill the still-empty identity fields and birth date selects from the loaded profile.
    LaunchedEffect(profile?.id) {
        // An empty firstName is taken to mean the form has not been filled. A name the user
        // already typed is then kept when the profile id changes, and the three identity fields
        // are filled together on that one test.
        if (profile != null && firstName.isEmpty()) {
            firstName = profile.firstName.orEmpty()
            lastName = profile.lastName.orEmpty()
            nationalId = profile.nationalId.orEmpty()
        }
        // The date is filled only if all three selects are still empty and BirthDate.parse returns
        // a value.
        if (profile != null && day.isEmpty() && month.isEmpty() && year.isEmpty()) {
            BirthDate.parse(profile.birthDate)?.let {
                day = it.day
                month = it.month
                year = it.year
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState())) {
        WireTop("احراز هویت", onBack)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            KycStep("۱", "اطلاعات هویتی", true)
            KycStep("۲", "بررسی اطلاعات", false)
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFF4F3EE)), contentAlignment = Alignment.Center) { Text("شناسه", color = Ink, fontWeight = FontWeight.Bold) }
            Text("اطلاعات هویتی شما", Modifier.padding(top = 10.dp), fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Text("برای تأیید هویت، اطلاعات زیر را وارد کنید.", color = LocalPriterioColors.current.muted)
            Text("احراز هویت فقط برای واریز و برداشت ریالی لازم است.", color = LocalPriterioColors.current.muted)
        }
        Column(Modifier.padding(20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).border(1.dp, line, RoundedCornerShape(12.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Shows the mobile number when present, otherwise the email, otherwise an empty
                // string.
                Text(profile?.mobile ?: profile?.email.orEmpty(), fontWeight = FontWeight.Bold)
                Text("شماره تأیید شده", color = SuccessInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                MzTextField(
                    value = firstName,
                    onValueChange = { firstName = it },
                    label = "نام",
                    modifier = Modifier.weight(1f),
                    placeholder = "نام خود را وارد کنید.",
                )
                MzTextField(
                    value = lastName,
                    onValueChange = { lastName = it },
                    label = "نام خانوادگی",
                    modifier = Modifier.weight(1f),
                    placeholder = "نام خانوادگی خود را وارد کنید.",
                )
            }
            Spacer(Modifier.height(12.dp))
            MzTextField(
                value = nationalId,
                onValueChange = { nationalId = it },
                label = "کد ملی",
                placeholder = "کد ملی ۱۰ رقمی را وارد کنید.",
                keyboardType = KeyboardType.Number,
                maxDigits = 10,
            )
            Text("کد ملی ۱۰ رقمی.", color = LocalPriterioColors.current.faint, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Text("تاریخ تولد", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Days that exist in the selected month and year.
                val dayValues = BirthDate.dayValues(month, year)
                // Each option pairs the stored value with a label from faDigits. The state keeps
                // the value, and the label is only displayed.
                BirthDateSelect("روز", day, dayValues.map { it to faDigits(it) }, { day = it }, Modifier.weight(1f))
                BirthDateSelect("ماه", month, BirthDate.months, {
                    month = it
                    // A shorter month may not contain the previously chosen day.
                    if (day.isNotEmpty() && day !in BirthDate.dayValues(it, year)) day = ""
                }, Modifier.weight(1f))
                BirthDateSelect("سال", year, BirthDate.yearValues().map { it to faDigits(it) }, {
                    year = it
                    // The new year may not contain the previously chosen day.
                    if (day.isNotEmpty() && day !in BirthDate.dayValues(month, it)) day = ""
                }, Modifier.weight(1f))
            }
            Text("روز، ماه و سال را مطابق مدرک شناسایی انتخاب کنید.", color = LocalPriterioColors.current.faint, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            SoftCard {
                Text("بررسی شماره کارت پس از ثبت کارت بانکی انجام می‌شود.", color = softInk, fontSize = 12.sp)
            }
            Row(Modifier.padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(20.dp).clip(RoundedCornerShape(6.dp)).border(1.5.dp, Color(0xFFCFCBC4), RoundedCornerShape(6.dp)).clickable { checked = !checked },
                    contentAlignment = Alignment.Center,
                ) { if (checked) Text("✓", color = MaterialTheme.colorScheme.primary) }
                Text("  با بررسی اطلاعات هویتی موافقم.", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            model.state.error?.let { ErrorText(it) }
            // Submit only once consent is given and the form is complete.
            val canSubmit = checked && nationalId.trim().length == 10 &&
                day.isNotEmpty() && month.isNotEmpty() && year.isNotEmpty() &&
                !model.state.loading
            Primary("ارسال برای بررسی", canSubmit) {
                // The block raises error() with a message when the date does not convert.
                // Otherwise it patches the profile and returns an empty string.
                model.act(false) {
                    // A null result from toGregorian with a day selected means the chosen date is
                    // rejected.
                    val gregorian = BirthDate.toGregorian(day, month, year)
                    if (day.isNotEmpty() && gregorian == null) {
                        error("تاریخ تولد واردشده معتبر نیست.")
                    } else {
                        // Birth date is patched before the national id in two separate calls.
                        // onDone is reached only after both return without throwing.
                        if (gregorian != null) it.patchProfile(birthDate = gregorian)
                        it.patchProfile(nationalId = nationalId.trim())
                        onDone()
                        ""
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Skip leaves through onDone without calling the model.
            Ghost("فعلاً رد می\u200cکنم", onDone)
        }
    }
}

// Birth date picker: a label, a field that displays the chosen option, and a bottom sheet
// listing all options from which one can be selected.
@Composable
private fun BirthDateSelect(label: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // Plain remember: an open sheet closes after recreation, while the selection held by the
    // caller stays.
    var open by remember { mutableStateOf(false) }
    val c = LocalPriterioColors.current
    val m = LocalPriterioMetrics.current
    val shape = RoundedCornerShape(m.radiusInput)
    // The label is looked up by value. An empty selection, or a value not among options, shows a
    // blank field.
    val shownLabel = options.firstOrNull { it.first == selected }?.second.orEmpty()
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(text = label, color = MaterialTheme.colorScheme.onSurface, fontSize = m.fontSizeLabel, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(m.labelGap))
        Row(
            Modifier.fillMaxWidth().height(m.inputHeight).clip(shape).border(1.dp, c.line, shape)
                .clickable { open = true }.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(text = shownLabel, color = MaterialTheme.colorScheme.onSurface, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
            Icon(imageVector = Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = c.placeholder)
        }
    }
    if (open) {
        MzBottomSheet(onDismiss = { open = false }, title = label) {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                options.forEach { (value, text) ->
                    val isSel = value == selected
                    val bg = if (isSel) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else Color.Transparent
                    // Picking an option reports its value and closes the sheet in the same tap.
                    Text(
                        text = text,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(bg)
                            .clickable { onSelect(value); open = false }.padding(horizontal = 12.dp, vertical = 12.dp),
                        color = if (isSel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        fontWeight = if (isSel) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
