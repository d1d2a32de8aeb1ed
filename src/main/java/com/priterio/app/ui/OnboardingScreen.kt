/*
 * Runs a four-page first-run flow in Compose, where one step counter picks the page body, fills
 * the progress segments and chooses the footer buttons. The chosen interest categories and
 * notification channel are kept in saveable state, so they survive configuration changes. The busy
 * and error flags are only remembered, not saved. Each way out (the header skip link, the final
 * primary button and the verification button) goes through one shared finish routine. That routine
 * saves the channel and then the onboarding record on a coroutine before it calls the given
 * callback, and the busy flag blocks a second exit while a save runs.
 */
package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage
import com.priterio.designsystem.LocalPriterioColors

import kotlinx.coroutines.launch

/**
 * Sets the number of progress segments and the last-page checks. Steps run from 0 to 3, and step 3
 * (OnboardingSteps - 1) is the final page.
 */
private const val OnboardingSteps = 4

/** Four-step first-run onboarding. */
@Composable
fun OnboardingScreen(onDone: () -> Unit, onKyc: () -> Unit) {
    val repository = LocalRepository.current
    val scope = rememberCoroutineScope()
    // While loading, state.value may be null. The chip loop and the empty message both treat null
    // as an empty list.
    val categories = resource("onboarding-categories") { it.categories() }
    var step by rememberSaveable { mutableIntStateOf(0) }
    // Holds category names in the order they were tapped. A name is only added when it is absent,
    // so the list has no duplicates.
    var interests by rememberSaveable { mutableStateOf(listOf<String>()) }
    // Starts as "sms". The step 2 options can change it to "email" or "inApp".
    var channel by rememberSaveable { mutableStateOf("sms") }
    // These use remember rather than rememberSaveable, so after recreation busy is false again and
    // any error is cleared.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Stays inside the composable so it can read the current channel and interests and write busy
    // and error.
    fun finish(then: () -> Unit) {
        busy = true
        error = null
        scope.launch {
            try {
                // The channel is saved first. If this call throws, updateOnboarding is never tried
                // and the callback is not called.
                repository.setNotifyChannel(channel)
                repository.updateOnboarding(1, interests)
                // Runs only when both saves succeed, so the screen is left only after a full save.
                then()
            } catch (caught: Exception) {
                // userMessage is given fallback text. The message shows under the body of
                // whichever page is open.
                error = caught.userMessage("ذخیره نشد")
            } finally {
                // Clears busy on success and on failure, so the buttons work again after an error.
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        Row(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Segment i is 28dp wide when it is the current step and 12dp otherwise, and it is
                // coloured primary when i <= step. For example, at step 2 segments 0 to 2 are
                // primary, segment 2 is wide and segment 3 uses line.
                for (i in 0 until OnboardingSteps) {
                    Box(
                        Modifier
                            .height(4.dp)
                            .width(if (i == step) 28.dp else 12.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (i <= step) MaterialTheme.colorScheme.primary else line),
                    )
                }
            }
            // The skip link shows on steps 0 to 2 and is disabled while a save runs. Skipping
            // saves the same data as finishing normally.
            if (step < OnboardingSteps - 1) {
                Text(
                    "رد شدن",
                    modifier = Modifier.clickable(enabled = !busy) { finish(onDone) },
                    color = LocalPriterioColors.current.muted,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // weight(1f) lets the body fill the space between header and footer and scroll when it is
        // taller.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The else branch covers step 3 and any larger value.
            when (step) {
                0 -> {
                    Hero("م")
                    Title("به مزایدو خوش آمدید")
                    Body("در مزایده‌ها شرکت کنید، پیشنهاد بدهید و کالا را با قیمتی کمتر از بازار ببرید.")
                }
                1 -> {
                    Hero("★")
                    Title("به چه چیزهایی علاقه دارید؟")
                    Body("مزایده‌های مرتبط را زودتر به شما نشان می‌دهیم.")
                    Spacer(Modifier.height(16.dp))
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Whether a chip is selected is worked out again on each recomposition
                        // from the current interests list.
                        for (name in categories.state.value ?: emptyList()) {
                            val on = interests.contains(name)
                            Text(
                                name,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(if (on) MaterialTheme.colorScheme.primary else Color.White)
                                    .border(
                                        1.dp,
                                        if (on) MaterialTheme.colorScheme.primary else line,
                                        RoundedCornerShape(999.dp),
                                    )
                                    .clickable { interests = if (on) interests - name else interests + name }
                                    .padding(horizontal = 14.dp, vertical = 8.dp),
                                color = if (on) Color.White else Ink,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                    // The message appears only after loading has ended with a null or empty list,
                    // so it does not flash while loading.
                    if (categories.state.value.isNullOrEmpty() && !categories.state.loading) {
                        Muted("دسته‌ای تعریف نشده است.")
                    }
                }
                2 -> {
                    Hero("✉")
                    Title("اعلان‌ها را کجا بگیرید؟")
                    Body("خبر شروع مزایده، مرحله‌ها و برد از این راه به شما می‌رسد.")
                    Spacer(Modifier.height(16.dp))
                    // Each pair is a saved key and its shown label. Only the key is stored in
                    // channel.
                    for ((key, label) in listOf("sms" to "پیامک", "email" to "ایمیل", "inApp" to "فقط داخل اپ")) {
                        val selected = channel == key
                        Text(
                            label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 8.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .border(
                                    if (selected) 2.dp else 1.dp,
                                    if (selected) MaterialTheme.colorScheme.primary else line,
                                    RoundedCornerShape(12.dp),
                                )
                                .clickable { channel = key }
                                .padding(14.dp),
                            color = if (selected) MaterialTheme.colorScheme.primary else Ink,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
                else -> {
                    Hero("✓")
                    Title("همه چیز آماده است")
                    Body("احراز هویت فقط برای واریز و برداشت ریالی لازم است. هر زمان خواستید از بخش «حساب من» انجام دهید.")
                }
            }
            // Any save error from finish shows here, on whichever page is current.
            error?.let { ErrorText(it, Modifier.padding(top = 12.dp)) }
        }

        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.Start) {
            if (step < OnboardingSteps - 1) {
                // Moving forward only raises step and saves nothing. Data is written only through
                // finish.
                Primary("ادامه", enabled = !busy) { step += 1 }
                // The back button shows on steps 1 and 2. Step 0 has nothing before it, and step 3
                // uses the other footer.
                if (step > 0) {
                    Spacer(Modifier.height(8.dp))
                    Ghost("قبلی") { step -= 1 }
                }
            } else {
                Primary("ورود به مزایده‌ها", enabled = !busy) { finish(onDone) }
                Spacer(Modifier.height(8.dp))
                // No enabled flag is passed to Ghost here, so the busy check sits inside the
                // lambda to block a second save.
                Ghost("احراز هویت (برای واریز و برداشت)") { if (!busy) finish(onKyc) }
            }
        }
    }
}

/**
 * Puts one large glyph in a 96dp circle filled with the soft theme colour, at the top of each
 * page.
 */
@Composable
private fun Hero(text: String) {
    Box(
        Modifier
            .padding(top = 24.dp, bottom = 20.dp)
            .size(96.dp)
            .clip(CircleShape)
            .background(LocalPriterioColors.current.soft),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MaterialTheme.colorScheme.primary, fontSize = 40.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun Title(text: String) {
    // Shows a large, extra-bold, centred page heading.
    Text(text, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
}

@Composable
private fun Body(text: String) {
    // Shows muted, centred text 8dp below the page title.
    Text(
        text,
        modifier = Modifier.padding(top = 8.dp),
        color = LocalPriterioColors.current.muted,
        textAlign = TextAlign.Center,
    )
}
