/*
 * Compose screens for the account area: the account hub, the settings page and the invite-friends
 * page, plus a QR drawer and a clipboard helper. Each screen loads its data through `resource`
 * models and draws the loaded value inside `ResourceBody`. Taps either go back to the caller as
 * navigation callbacks or run as `act` blocks on a model, whose error and message then show under
 * the card that started them. Settings loads the profile into four separate models, so one card's
 * loading, error or message never shows on another. The bots card reloads its link status on every
 * resume, because linking finishes outside the app.
 */
package com.priterio.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.priterio.app.data.BotStatus
import com.priterio.app.data.Profile
import com.priterio.app.data.ProfileBody
import com.priterio.app.data.ReferralInvitee
import com.priterio.app.data.UserLevel
import com.priterio.app.data.userMessage
import com.priterio.designsystem.component.MzButton
import com.priterio.designsystem.component.MzButtonVariant
import com.priterio.designsystem.component.MzTextField
import kotlinx.coroutines.launch

// The account area: the account hub (a tab), settings and invite friends.

/** The account tab: who is signed in, the level, and the way to each account job. */
@Composable
fun AccountScreen(
    onKyc: () -> Unit,
    onWallet: () -> Unit,
    onAddresses: () -> Unit,
    onOrders: () -> Unit,
    onLogout: () -> Unit,
    onSettings: () -> Unit,
    onReferral: () -> Unit,
    onCampaigns: () -> Unit,
    onTickets: () -> Unit,
    onComplaints: () -> Unit,
    onProductRequests: () -> Unit,
    onContent: (String) -> Unit,
) {
    // The profile comes from loadProfile under this screen's own key, apart from the keys that
    // settings uses.
    val model = resource("account", ::loadProfile)
    // The empty check is always false here, so a loaded profile always draws the body; DealsScreen
    // shows what a real empty check looks like.
    ResourceBody(model.state, "حساب خوانده نشد", { false }) { user ->
        Column(
            Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no name, Avatar gets an empty string rather than null.
                Avatar(user.name.orEmpty())
                Column(Modifier.padding(start = 12.dp)) {
                    Text(user.name ?: "کاربر", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    // The mobile goes through faDigits and then ltrIsolate. With no mobile the
                    // email shows instead.
                    Muted(user.mobile?.let { ltrIsolate(faDigits(it)) } ?: user.email)
                }
            }
            // The level card shows only when the profile carries a level.
            user.level?.let { LevelCard(it) }
            SoftCard {
                Column {
                    // Only the identity row carries a note, and it is picked from kycVerified.
                    AccountRow("احراز هویت", onKyc, if (user.kycVerified) "تأیید شده" else "انجام نشده")
                    AccountRow("کیف پول", onWallet)
                    AccountRow("نشانی‌ها", onAddresses)
                    AccountRow("سفارش‌ها", onOrders)
                    AccountRow("دعوت از دوستان", onReferral)
                    AccountRow("کمپین‌ها و جایزه‌ها", onCampaigns)
                    AccountRow("تنظیمات حساب", onSettings)
                }
            }
            SoftCard {
                Column {
                    AccountRow("تیکت‌های پشتیبانی", onTickets)
                    AccountRow("شکایت‌ها", onComplaints)
                    AccountRow("پیشنهاد کالا برای مزایده", onProductRequests)
                    // Each content row passes a fixed slug to onContent, and the slug picks the
                    // page to open.
                    AccountRow("مرکز پشتیبانی", { onContent("support_center") })
                    AccountRow("پرسش‌های متداول", { onContent("faq") })
                    AccountRow("قوانین و مقررات", { onContent("terms") })
                    AccountRow("حریم خصوصی", { onContent("privacy") })
                    AccountRow("درباره ما", { onContent("about") })
                }
            }
            // Any error of this model shows just above the logout button, including one from a
            // failed logout act.
            model.state.error?.let { ErrorText(it) }
            // The session is dropped on the server and on the device before login opens.
            Ghost("خروج از حساب") { model.act(false, AccountLogout(onLogout)) }
        }
    }
}

/** The level, how far the spend has come toward the next one, and the total spend. */
@Composable
private fun LevelCard(level: UserLevel) {
    // The pill holds the level's name, the bar shows progress, and the line below tells how much
    // spend is left to reach the next level.
    SoftCard {
        Column {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Muted("سطح کاربری")
                Pill(level.name, SuccessBg, SuccessInk)
            }
            // level.progress is passed through as a Float without any scaling.
            LinearProgressIndicator(progress = { level.progress.toFloat() }, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp))
            // The amount left is nextMinSpend minus totalSpend. For example, 5,000,000 minus
            // 3,200,000 shows 1,800,000. When there is no nextName, the top-level label shows
            // instead.
            Muted(level.nextName?.let { "${formatToman((level.nextMinSpend ?: 0.0) - level.totalSpend)} خرید دیگر تا سطح $it" } ?: "بالاترین سطح")
            Kv("مجموع خرید", formatToman(level.totalSpend))
        }
    }
}

/**
 * A full-width tappable row. The optional note sits between the title and the forward icon.
 */
@Composable
private fun AccountRow(title: String, onClick: () -> Unit, note: String? = null) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
        note?.let { Muted(it) }
        ForwardIcon()
    }
}

/**
 * Settings: the profile, the mobile number, the password, the notification channel, the bots and
 * logout. Each card has its own model of the profile, so a message shows under the card it is about.
 */
@Composable
fun SettingsScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    val model = resource("settings", ::loadProfile)
    val mobile = resource("settings-mobile", ::loadProfile)
    val password = resource("settings-password", ::loadProfile)
    // The channel card reads its current setting from the profile that this model has loaded.
    val channel = resource("settings-channel", ::loadProfile)
    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop("تنظیمات حساب", onBack)
        // Only the first model gates the page. The other three models load on their own, and each
        // card reads only its own model's state.
        ResourceBody(model.state, "حساب خوانده نشد", { false }) { user ->
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The form fields are seeded from this loaded user.
                ProfileFormCard(model, user)
                // The profile form sends the mobile too, so it reads the profile again once the
                // number has changed.
                MobileCard(mobile) { model.reload() }
                PasswordCard(password)
                TitledCard("روش دریافت پیام") { NotifyChannelContent(channel, channel.state.value) }
                // The bots card keeps plain local state rather than a resource model.
                BotsCard()
                Ghost("خروج از حساب") { model.act(false, AccountLogout(onLogout)) }
            }
        }
    }
}

@Composable
private fun TitledCard(title: String, content: @Composable () -> Unit) {
    SoftCard {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.ExtraBold)
            content()
        }
    }
}

/**
 * This shows the last act's error and its message. If the state holds both, both show.
 */
@Composable
private fun ActOutcome(model: ResourceViewModel<*>) {
    model.state.error?.let { ErrorText(it) }
    model.state.message?.let { StatusChip(it) }
}

@Composable
private fun ProfileFormCard(model: ResourceViewModel<Profile>, user: Profile) {
    // rememberSaveable with no key takes the user's values only once. A later reload of the
    // profile does not overwrite what the user has typed.
    var firstName by rememberSaveable { mutableStateOf(user.firstName.orEmpty()) }
    var lastName by rememberSaveable { mutableStateOf(user.lastName.orEmpty()) }
    var nationalId by rememberSaveable { mutableStateOf(user.nationalId.orEmpty()) }
    TitledCard("اطلاعات حساب") {
        MzTextField(firstName, { firstName = it }, "نام")
        MzTextField(lastName, { lastName = it }, "نام خانوادگی")
        // The national ID field takes digits only, at most ten of them.
        MzTextField(nationalId, { nationalId = it }, "کد ملی", keyboardType = KeyboardType.Number, maxDigits = 10)
        // The email is shown read-only, and only when it is not blank.
        if (user.email.isNotBlank()) Kv("ایمیل", user.email)
        Primary("ذخیره اطلاعات", !model.state.loading) {
            // The string the block returns is the success text, which ActOutcome shows through
            // state.message. The names and the national ID are trimmed before sending.
            model.act {
                // The mobile and birth date go back as they are; they change by a code and in KYC.
                it.updateProfile(ProfileBody(firstName.trim(), lastName.trim(), user.mobile.orEmpty(), nationalId.trim(), user.birthDate.orEmpty()))
                "اطلاعات حساب ذخیره شد"
            }
        }
        ActOutcome(model)
    }
}

@Composable
private fun MobileCard(model: ResourceViewModel<Profile>, onChanged: () -> Unit) {
    // The new number, the code and the number the code went to are all saveable, so the step
    // survives recreation.
    val mobile = rememberSaveable { mutableStateOf("") }
    val code = rememberSaveable { mutableStateOf("") }
    val sentTo = rememberSaveable { mutableStateOf<String?>(null) }
    TitledCard("شماره موبایل") {
        // The current number shows masked, or a "not set" label when the profile has none.
        Kv("شماره فعلی", model.state.value?.mobile?.let { maskPhone(it) } ?: "ثبت نشده")
        MzTextField(mobile.value, { mobile.value = it }, "شماره موبایل جدید", placeholder = "09xxxxxxxxx", keyboardType = KeyboardType.Phone)
        val to = sentTo.value
        // The card moves to the code step once sentTo is non-null, and requestMobileCode is the
        // only call handed sentTo in the first step.
        if (to == null) {
            Primary("ارسال کد تأیید", !model.state.loading) { model.act(false) { requestMobileCode(it, mobile, sentTo) } }
        } else {
            Muted("کد به ${ltrIsolate(to)} فرستاده شد.")
            MzTextField(code.value, { code.value = it }, "کد تأیید", keyboardType = KeyboardType.Number, maxDigits = OtpLength)
            // changeMobileNumber receives onChanged, which reloads the settings model so the
            // profile form picks up the new number.
            Primary("تأیید شماره جدید", !model.state.loading) { model.act { changeMobileNumber(it, onChanged, mobile, code, sentTo) } }
        }
        ActOutcome(model)
    }
}

@Composable
private fun PasswordCard(model: ResourceViewModel<Profile>) {
    val next = rememberSaveable { mutableStateOf("") }
    val current = rememberSaveable { mutableStateOf("") }
    // withCode chooses between two modes. Each mode keeps its own fields, so switching modes loses
    // nothing that was typed.
    val withCode = rememberSaveable { mutableStateOf(false) }
    val code = rememberSaveable { mutableStateOf("") }
    val codeSentTo = rememberSaveable { mutableStateOf<String?>(null) }
    TitledCard("تغییر رمز عبور") {
        FilterPills(listOf("current" to "با رمز فعلی", "code" to "با کد تأیید"), if (withCode.value) "code" else "current") {
            withCode.value = it == "code"
        }
        if (withCode.value) {
            codeSentTo.value?.let { Muted("کد به ${ltrIsolate(it)} فرستاده شد.") }
            // The label changes once a code has been sent, and the button can send the code again.
            Ghost(if (codeSentTo.value == null) "ارسال کد" else "ارسال دوباره کد") { model.act(false) { requestPasswordCode(it, codeSentTo) } }
            MzTextField(code.value, { code.value = it }, "کد تأیید", keyboardType = KeyboardType.Number, maxDigits = OtpLength)
        } else {
            MzTextField(current.value, { current.value = it }, "رمز فعلی", password = true)
        }
        // The new password field is shared by both modes.
        MzTextField(next.value, { next.value = it }, "رمز جدید", placeholder = "دست‌کم ۸ نویسه", password = true)
        Primary("تغییر رمز", !model.state.loading) {
            // changePassword is handed every field and the mode flag, so it decides whether to use
            // the current password or the code.
            model.act(false) { changePassword(it, next, current, withCode, code, codeSentTo) }
        }
        ActOutcome(model)
    }
}

/** Telegram and Bale bots: linking finishes in the bot, so the status is read on every return to the app. */
@Composable
private fun BotsCard() {
    val repo = LocalRepository.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf<BotStatus?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // busy starts true, so both buttons stay disabled until loadBotStatus has run and status is
    // non-null.
    val busy = remember { mutableStateOf(true) }
    // This effect runs on every resume and again when repo changes. Nothing is held that needs
    // releasing on pause, so the pause callback is empty.
    LifecycleResumeEffect(repo) {
        scope.launch { loadBotStatus(repo, status, error, busy) }
        onPauseOrDispose { }
    }
    TitledCard("ربات‌های پیام‌رسان") {
        listOf("telegram" to "تلگرام", "bale" to "بله").forEach { (platform, label) ->
            val linked = status.value?.let { if (platform == "telegram") it.telegram else it.bale } == true
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ربات $label", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (linked) Pill("متصل", SuccessBg, SuccessInk)
                MzButton(
                    if (linked) "قطع اتصال" else "اتصال",
                    Modifier.padding(start = 8.dp),
                    variant = MzButtonVariant.Ghost,
                    enabled = status.value != null && !busy.value,
                    fullWidth = false,
                ) {
                    // busy is set before the launch, so a second tap during the call finds the
                    // button disabled.
                    busy.value = true
                    error.value = null
                    scope.launch {
                        try {
                            // Linking opens the bot with its one-time start link; unlinking is done here.
                            if (linked) status.value = repo.unlinkBot(platform)
                            else context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(repo.botLink(platform).url)))
                        } catch (e: Exception) {
                            error.value = e.userMessage("اتصال ربات انجام نشد")
                        } finally {
                            // busy is cleared on success and on failure alike.
                            busy.value = false
                        }
                    }
                }
            }
        }
        error.value?.let { ErrorText(it) }
    }
}

/** Invite friends: the code, link and QR, the income per level and the invitees. */
@Composable
fun ReferralScreen(onBack: () -> Unit) {
    // The summary and the tree load as separate models. A failed tree shows its error inside the
    // income card while the summary still draws.
    val model = resource("referral") { it.referral() }
    val tree = resource("referral-tree") { it.referralTree() }
    val context = LocalContext.current
    // The copied flag is saveable and is handed to ReferralContent.
    val copied = rememberSaveable { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop("دعوت از دوستان", onBack)
        ResourceBody(model.state, "", { false }) { summary ->
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // When the program is off, a notice shows first, and the code and link card still
                // draws below it.
                if (!summary.enabled) WireEmpty("برنامه دعوت در حال حاضر فعال نیست.")
                SoftCard { Column { ReferralContent(summary, context, copied) } }
                summary.invitedBy?.let { Kv("دعوت‌کننده شما", it.name) }
                TitledCard("درآمد از دعوت") {
                    // Each percent is labelled by its index plus one. BigDecimal trimming turns
                    // 2.50 into "2.5". toPlainString keeps 10.0 as "10" rather than "1E+1". The
                    // whole line then goes through faDigits.
                    Muted(faDigits("از هر خرید دوستانتان: " + summary.levelPercents.mapIndexed { i, p -> "سطح ${i + 1}: ${p.toBigDecimal().stripTrailingZeros().toPlainString()}٪" }.joinToString("، ")))
                    Kv(faDigits("دعوت مستقیم (${summary.directCount} نفر)"), formatToman(summary.income.direct))
                    // Invitees below the direct ones are totalCount minus directCount. For
                    // example, 7 in total with 3 direct gives 4.
                    Kv(faDigits("زیرمجموعه‌ها (${summary.totalCount - summary.directCount} نفر)"), formatToman(summary.income.sub))
                    Kv("مجموع", formatToman(summary.income.total))
                    // The per-level breakdown shows only once the tree has loaded.
                    tree.state.value?.let { ReferralLevelsContent(it.levels) }
                    tree.state.error?.let { ErrorText(it) }
                }
                Text("دوستان دعوت‌شده", fontWeight = FontWeight.ExtraBold)
                if (summary.invitees.isEmpty()) WireEmpty("هنوز کسی با کد شما ثبت‌نام نکرده است.")
                summary.invitees.forEach { InviteeRow(it) }
            }
        }
    }
}

@Composable
private fun InviteeRow(invitee: ReferralInvitee) {
    SoftCard {
        Column {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // A blank name falls back to the masked mobile, and then to a generic label.
                Text(invitee.name.ifBlank { invitee.mobile?.let { maskPhone(it) } ?: "کاربر" }, fontWeight = FontWeight.Bold)
                Muted(shortDate(invitee.joinedAt))
            }
            Kv("پاداش از خرید او", formatToman(invitee.income))
            Kv(faDigits("زیرمجموعه‌های او (${invitee.subCount} نفر)"), formatToman(invitee.subIncome))
        }
    }
}

/** A QR of [text], drawn module by module; nothing is drawn for a text that cannot be encoded. */
@Composable
internal fun QrCode(text: String, modifier: Modifier = Modifier) {
    // The matrix is rebuilt only when text changes. Sizes of 0 let the writer choose its smallest
    // size, and the margin hint asks for one module of border. A failed encode becomes null.
    val matrix = remember(text) {
        runCatching { QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 1)) }.getOrNull()
    }
    Canvas(modifier.background(Color.White).semantics { contentDescription = "QR لینک دعوت" }) {
        val m = matrix ?: return@Canvas
        // Cells are square and sized from the shorter side. For example, a 200-pixel canvas with a
        // 27-module matrix gives cells of about 7.4 pixels. On a non-square canvas the spare space
        // stays white on the long side.
        val cell = size.minDimension / m.width
        for (y in 0 until m.height) for (x in 0 until m.width) {
            // Only set modules are drawn in black; the white background shows through for the
            // rest.
            if (m[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}

/**
 * Puts text on the clipboard as a labelled plain-text clip, replacing the current primary clip.
 */
internal fun copyText(context: Context, text: String) {
    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("دعوت", text))
}
