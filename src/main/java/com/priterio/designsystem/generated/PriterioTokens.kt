package com.priterio.designsystem.generated

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * تنها منبع توکن‌ها برای Kotlin.
 * این فایل توسط جنریتور ساخته می‌شود و نباید دست‌کاری شود.
 */
@Suppress("unused", "ObjectPropertyName")
object PriterioTokens {
    /**
     * CSS box-shadow syntax kept as text: x offset 0, y offset 10px, blur 30px, ink color at 6%
     * alpha. Compose takes no such string, so it has to be parsed before use.
     */
    const val cardShadow = "0 10px 30px rgba(36, 40, 36, 0.06)"
    /**
     * A family name only; Compose needs a FontFamily built from font resources, so this string has
     * to be matched to one.
     */
    const val fontFamily = "Vazirmatn FD"

    /**
     * Every color has alpha FF, so all are fully opaque; the hex in each doc comment is the low 24
     * bits of the value.
     */
    object color {
        /** `#ef4c2e` — اقدام اصلی */
        val brand: Color = Color(0xFFEF4C2E)
        /** `#ffffff` — متن روی رنگ ترمز / سوییچ فعال */
        val brandInk: Color = Color(0xFFFFFFFF)
        /** `#242824` — گرم و سهتر از سیاه خالص */
        val ink: Color = Color(0xFF242824)
        /** `#faf9f6` — پس‌زمینهٔ گرم و سبکی شبیه مپ */
        val background: Color = Color(0xFFFAF9F6)
        /** `#ffffff` — سطح کارت */
        val surface: Color = Color(0xFFFFFFFF)
        /** `#737a82` — متن ثانویه - خوانا در تم روشن */
        val muted: Color = Color(0xFF737A82)
        /** `#9aa0a6` — متن کمرنگ - لیبل جزئی، نه مهم */
        val faint: Color = Color(0xFF9AA0A6)
        /** `#e5e4df` — مرزها و جداکننده‌ها */
        val line: Color = Color(0xFFE5E4DF)
        /** `#eeece7` — خطوط نازک */
        val lineSoft: Color = Color(0xFFEEECE7)
        /** `#178447` — موفقیت */
        val success: Color = Color(0xFF178447)
        /** `#B86A08` — هشدار */
        val warning: Color = Color(0xFFB86A08)
        /** `#c73333` — خطا */
        val error: Color = Color(0xFFC73333)
        /** `#fde8e1` — پس‌زمینهٔ ملایم (بج‌ها) */
        val soft: Color = Color(0xFFFDE8E1)
        /** `#e7e5e0` — غیرفعال */
        val disabledBg: Color = Color(0xFFE7E5E0)
        /** `#c2c0ba` — متن/آیکن غیرفعال */
        val disabledInk: Color = Color(0xFFC2C0BA)
        /** `#D9D7D2` — دکمهٔ شبحی - مرز خنثیِ خوانا در تم روشن */
        val ghostBorder: Color = Color(0xFFD9D7D2)
        /** `#F3B2A6` — دکمهٔ شبحی - مرز با لحن برند */
        val ghostBrandBorder: Color = Color(0xFFF3B2A6)
        /** `#b4b8bc` — placeholder ورودی */
        val placeholder: Color = Color(0xFFB4B8BC)
        /** `#8e949b` — آیتم‌های ناال تب بار - خوانا در تم روشن */
        val tabInactive: Color = Color(0xFF8E949B)
        /** `#e4e2dc` — ترک استپر */
        val stepperTrack: Color = Color(0xFFE4E2DC)
        /** `#9aa09a` — متن گرهِ استپر پیش از پر شدن */
        val stepperIdle: Color = Color(0xFF9AA09A)
        /** `#d5d3cd` — حاشیهٔ گرهِ در انتظارِ تایم‌لاین */
        val timelineUpcomingBorder: Color = Color(0xFFD5D3CD)
        /** `#8dcea8` — خطِ رابطِ قدم‌های سپری‌شدهٔ تایم‌لاین */
        val timelineDoneLine: Color = Color(0xFF8DCEA8)
    }
    /**
     * Sizes in sp follow the user's font scale while the dp heights in size do not, so large text
     * settings can outgrow the 48dp input or 50dp button.
     */
    object fontSize {
        val topbarTitle: TextUnit = 18.sp
        val button: TextUnit = 16.sp
        val label: TextUnit = 13.sp
        val input: TextUnit = 14.sp
        val stepper: TextUnit = 12.sp
        val timelineTitle: TextUnit = 14.sp
        val timelineDetail: TextUnit = 12.sp
        val tabLabel: TextUnit = 10.5.sp
    }
    /**
     * Plain CSS-style weights, not FontWeight; wrap each with FontWeight(n), which accepts only 1
     * to 1000, so 800 becomes ExtraBold and 400 Normal.
     */
    object fontWeight {
        val topbarTitle: Int = 800
        val button: Int = 700
        val label: Int = 700
        val input: Int = 400
        val stepper: Int = 700
        val timelineTitle: Int = 700
        val timelineDetail: Int = 500
        val tabLabel: Int = 600
    }
    object radius {
        val card: Dp = 18.dp
        val button: Dp = 14.dp
        val input: Dp = 12.dp
    }
    object space {
        val pad: Dp = 20.dp
        val labelGap: Dp = 6.dp
        val fieldGap: Dp = 14.dp
        val gridGap: Dp = 10.dp
    }
    object size {
        val buttonHeight: Dp = 50.dp
        val inputHeight: Dp = 48.dp
        val textareaHeight: Dp = 88.dp
        val topbarMinHeight: Dp = 56.dp
        val icon: Dp = 22.dp
        val stepperNode: Dp = 26.dp
        val timelineMark: Dp = 22.dp
    }
}
