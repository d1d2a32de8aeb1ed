/*
 * Runs a step-by-step guided tour over a screen. Content tagged with tourTarget writes each
 * target's root-space bounds into a shared TourState, which TourHost provides through LocalTour.
 * TourHost looks up the current step's target id, shifts those bounds into its own coordinate
 * space and passes them to TourOverlay. The overlay dims everything except a padded rounded cutout
 * around the target and places a help card below or above it. Next either advances the step index
 * held in TourHost or calls onFinish on the last step, while Skip always calls onFinish.
 */
package com.priterio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzButton
import com.priterio.designsystem.component.MzButtonVariant
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/** زنجیره‌ی معرفی خانه. */
val homeTour =
    listOf(
        TourStep("search", "جست‌وجو", "نام کالا را بنویسید تا مزایده‌های مرتبط را ببینید."),
        TourStep("status", "مزایده‌ها", "مزایده‌های پیش رو، در حال برگزاری و تمام‌شده را از این‌جا جدا کنید."),
        TourStep("notifications", "اعلان‌ها", "پایان و شروع مرحله، برد و واریزها این‌جا اعلام می‌شود."),
        TourStep("tabs", "منوی اصلی", "فروشگاه، مزایده‌های شما، نشان‌شده‌ها و حساب کاربری از این نوار در دسترس است."),
    )

/** TourState مشترک — فراهم‌شده توسط TourHost. */
val LocalTour = staticCompositionLocalOf<TourState?> { null }

/** کران هدف را در tour ثبت می‌کند؛ بدون tour، همان Modifier بی‌تغییر برمی‌گردد. */
fun Modifier.tourTarget(id: String, tour: TourState?): Modifier =
    if (tour != null) onGloballyPositioned { tour.targets[id] = it.boundsInRoot() } else this

/**
 * TourHost — اورلِی روی محتوا. محتوا (با tourTarget-ها) را زیر خود می‌نمایاند و وقتی
 * active و گام جاری هدف دارد، پس‌زمینه را کدر می‌کند + حفره‌ای روی هدف + کارت راهنما.
 * ردّ گرفتن همیشه ممکن است (لمس به زیربرگ نمی‌رسد).
 */
@Composable
fun TourHost(steps: List<TourStep>, active: Boolean, onFinish: () -> Unit, content: @Composable () -> Unit) {
    // The TourState instance is remembered, so bounds registered by targets stay in the same map
    // across recompositions.
    val tour = remember { TourState() }
    // The step index has no remember key, so turning active off and on again resumes at the last
    // reached step instead of the first.
    var step by remember { mutableStateOf(0) }
    // مختصات‌ها باید نسبت به همین هاست باشند تا با محتوای دونمایش هم‌راستا بمانند.
    Box(modifier = Modifier.fillMaxSize().onGloballyPositioned { tour.origin = it.positionInRoot() }) {
        // Content is composed first, so the overlay declared after it in the Box draws on top and
        // gets touches first.
        CompositionLocalProvider(LocalTour provides tour) { content() }

        // getOrNull yields null past the end, so an empty step list shows nothing instead of
        // throwing.
        val current = steps.getOrNull(step)
        // A step whose target id was never registered yields null, so that step's overlay stays
        // hidden until its target is laid out.
        val target = current?.let { tour.targets[it.target] }
        if (active && current != null && target != null) {
            // translate(-origin) moves root bounds into host space; for example, target
            // (100,300)-(200,340) with origin (0,80) becomes (100,220)-(200,260).
            TourOverlay(
                step = current,
                rect = target.translate(-tour.origin),
                isLast = step == steps.lastIndex,
                progress = "${step + 1}/${steps.size}",
                onNext = { if (step == steps.lastIndex) onFinish() else step++ },
                onSkip = onFinish,
            )
        }
    }
}

/**
 * Draws one step's dimmed backdrop, cutout and card, with rect given in host coordinates.
 */
@Composable
private fun TourOverlay(
    step: TourStep,
    rect: androidx.compose.ui.geometry.Rect,
    isLast: Boolean,
    progress: String,
    onNext: () -> Unit,
    onSkip: () -> Unit,
) {
    val density = LocalDensity.current
    val pad = with(density) { 6.dp.toPx() }
    // For example, at density 2 the padding is 12px, so rect (100,220)-(200,260) becomes hole
    // (88,208)-(212,272).
    val hole = androidx.compose.ui.geometry.Rect(rect.left - pad, rect.top - pad, rect.right + pad, rect.bottom + pad)

    // از ارتفاع واقعی هاست.
    var screenHeight by remember { mutableStateOf(0f) }
    // Both heights start at 0 and are only set after layout. With screenHeight at 0 the fit test
    // fails, so the first frame puts the card above the hole until real sizes arrive.
    var cardHeight by remember { mutableStateOf(0f) }
    // Placement example at density 2 (gap 24px) with a 300px card on a 1600px screen. With
    // hole.bottom at 272, 272+24+300 < 1600, so the card top is 296. With hole.bottom at 1400 the
    // card goes above the hole, clamped at 0.
    val gap = with(density) { 12.dp.toPx() }
    // کارت زیر هدف جا دارد؟ نه → بالا.
    val cardTop = if (hole.bottom + gap + cardHeight < screenHeight) hole.bottom + gap else (hole.top - gap - cardHeight).coerceAtLeast(0f)

    // The empty clickable with no indication consumes taps anywhere, including inside the hole, so
    // underlying content cannot be touched while the tour is shown.
    Box(
        modifier = Modifier.fillMaxSize().onGloballyPositioned { screenHeight = it.size.height.toFloat() }
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
    ) {
        // اورلی کدر با "سوراخ" روی فضای هدف.
        Canvas(modifier = Modifier.fillMaxSize()) {
            val path = Path().apply { addRoundRect(RoundRect(hole, CornerRadius(16.dp.toPx()))) }
            // ClipOp.Difference limits drawing to outside the path, so the target area stays
            // undimmed.
            clipPath(path, androidx.compose.ui.graphics.ClipOp.Difference) {
                drawRect(Color.Black.copy(alpha = 0.62f))
            }
        }

        // کارت راهنما.
        Column(
            modifier = Modifier
                .offset { IntOffset(0, cardTop.roundToInt()) }
                .padding(horizontal = 20.dp).fillMaxWidth()
                .onGloballyPositioned { cardHeight = it.size.height.toFloat() }
                .clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // The weight gives the title the leftover width, keeping the progress counter at
                // the row's end.
                Text(step.title, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
                Text(faDigits(progress), fontSize = 12.sp, color = LocalPriterioColors.current.muted)
            }
            Text(step.body, color = LocalPriterioColors.current.muted, modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(12.dp))
            Row {
                // Skip goes to onSkip, which TourHost wires straight to onFinish on any step.
                MzButton("رد کردن", variant = MzButtonVariant.Ghost, onClick = onSkip, modifier = Modifier.weight(1f))
                // A size-less Spacer padded 4dp on each side leaves an 8dp gap between the
                // buttons.
                Spacer(Modifier.padding(4.dp))
                // On the last step the label changes, and onNext finishes the tour instead of
                // advancing.
                MzButton(
                    if (isLast) "شروع کنیم" else "بعدی",
                    onClick = onNext,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
