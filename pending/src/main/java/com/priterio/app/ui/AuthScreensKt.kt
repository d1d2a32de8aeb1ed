package com.priterio.app.ui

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzTextField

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
        // Only the first name is checked, so a non-empty first name keeps all three identity
        // fields as they are.
        if (profile != null && firstName.isEmpty()) {
            firstName = profile.firstName.orEmpty()
            lastName = profile.lastName.orEmpty()
            nationalId = profile.nationalId.orEmpty()
        }
        // The birth date is prefilled only when no part of it has been chosen; a half-picked date
        // is left alone. If BirthDate.parse returns null, the selects stay empty.
        if (profile != null && day.isEmpty() && month.isEmpty() && year.isEmpty()) {
            BirthDate.parse(profile.birthDate)?.let {
                day = it.day
                month = it.month
                year = it.year
            }
        }
    }

    Column(Modifier.fillMaxSize().background(paper).verticalScroll(rememberScrollState())) {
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
            Box(Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFF4F3EE)), contentAlignment = Alignment.Center) { Text("شناسه", color = ink, fontWeight = FontWeight.Bold) }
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
                // Shows the mobile number, falls back to the email, and is empty until the profile
                // loads.
                Text(profile?.mobile ?: profile?.email.orEmpty(), fontWeight = FontWeight.Bold)
                Text("شماره تأیید شده", color = successInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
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
                maxLength = 10,
            )
            Text("کد ملی ۱۰ رقمی.", color = LocalPriterioColors.current.faint, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Text("تاریخ تولد", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Days that exist in the selected month and year.
                val dayValues = BirthDate.dayValues(month, year)
                // The options depend on the month and year, so they are recomputed on every
                // change. Values stay as given, and only the labels go through faDigits.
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
                model.act(false) {
                    // The date is converted before any patch is sent. An invalid date returns an
                    // error without saving the birth date or the national ID.
                    val gregorian = BirthDate.toGregorian(day, month, year)
                    if (day.isNotEmpty() && gregorian == null) {
                        ApiResponse(ok = false, message = "تاریخ تولد واردشده معتبر نیست.")
                    } else {
                        // The birth date is patched before the national ID, in a separate call.
                        if (gregorian != null) patchProfile(birthDate = gregorian)
                        patchProfile(nationalId = nationalId.trim())
                        ApiResponse(ok = true, data = Unit) { onDone() }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Ghost("فعلاً رد می\u200cکنم", onDone)
        }
    }
}
