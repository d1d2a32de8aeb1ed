/*
 * Builds the app's visual theme from generated token values: it forces right-to-left layout,
 * supplies two app-specific composition locals holding extra colors and sizing metrics, and nests
 * a Material 3 theme whose light color scheme and typography also come from those tokens. The
 * typography starts from Material's default type scale and gives every style the Vazirmatn family
 * and content-or-RTL text direction, while three styles are rebuilt from token sizes and weights.
 * Components that read the two locals must sit beneath PriterioTheme, because their defaults
 * throw.
 */
package com.priterio.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection

import com.priterio.designsystem.generated.PriterioTokens

/**
 * The default throws, so reading these outside PriterioTheme fails fast instead of yielding
 * fallback values. Being static, a new provided value recomposes the whole subtree under the
 * provider rather than only its readers.
 */
val LocalPriterioColors = staticCompositionLocalOf<PriterioColors> {
    error("PriterioTheme required")
}
/**
 * Same contract as LocalPriterioColors: metrics exist only below PriterioTheme, and any read
 * elsewhere throws IllegalStateException with this message.
 */
val LocalPriterioMetrics = staticCompositionLocalOf<PriterioMetrics> {
    error("PriterioTheme required")
}

/**
 * Five bundled faces keyed by weight W400 to W800; a style asking for an unlisted weight such as
 * W300 or W900 is resolved by Compose's font matching to one of these five faces.
 */
private val Vazirmatn = FontFamily(
    Font(R.font.vazirmatn_ui_fd_regular, FontWeight.W400),
    Font(R.font.vazirmatn_ui_fd_medium, FontWeight.W500),
    Font(R.font.vazirmatn_ui_fd_semibold, FontWeight.W600),
    Font(R.font.vazirmatn_ui_fd_bold, FontWeight.W700),
    Font(R.font.vazirmatn_ui_fd_extrabold, FontWeight.W800),
)

/**
 * copy keeps the base style's size, weight, line height and letter spacing and swaps only family
 * and direction; ContentOrRtl takes direction from the text's first strong character and falls
 * back to right-to-left, so Latin text such as "Hello" runs left-to-right while digits-only text
 * such as "123" is laid out right-to-left.
 */
private fun TextStyle.withVazirmatn() = copy(
    fontFamily = Vazirmatn,
    textDirection = TextDirection.ContentOrRtl,
)

/**
 * FontWeight(int) throws IllegalArgumentException outside 1..1000, so an out-of-range weight token
 * fails while the typography is built.
 */
private fun priterioTypography(): Typography {
    // Material 3's default type scale, used as the source for every slot that is not rebuilt from
    // tokens.
    val base = Typography()
    // All fifteen slots are set. titleLarge, bodyLarge and labelLarge are fresh TextStyles rather
    // than copies, so they take only size, weight, family and direction and carry no line height
    // or letter spacing from the Material defaults.
    return base.copy(
        displayLarge = base.displayLarge.withVazirmatn(),
        displayMedium = base.displayMedium.withVazirmatn(),
        displaySmall = base.displaySmall.withVazirmatn(),
        headlineLarge = base.headlineLarge.withVazirmatn(),
        headlineMedium = base.headlineMedium.withVazirmatn(),
        headlineSmall = base.headlineSmall.withVazirmatn(),
        titleLarge = TextStyle(
            fontSize = PriterioTokens.fontSize.topbarTitle,
            fontWeight = FontWeight(PriterioTokens.fontWeight.topbarTitle),
            fontFamily = Vazirmatn,
            textDirection = TextDirection.ContentOrRtl,
        ),
        titleMedium = base.titleMedium.withVazirmatn(),
        titleSmall = base.titleSmall.withVazirmatn(),
        bodyLarge = TextStyle(
            fontSize = PriterioTokens.fontSize.input,
            fontWeight = FontWeight(PriterioTokens.fontWeight.input),
            fontFamily = Vazirmatn,
            textDirection = TextDirection.ContentOrRtl,
        ),
        bodyMedium = base.bodyMedium.withVazirmatn(),
        bodySmall = base.bodySmall.withVazirmatn(),
        labelLarge = TextStyle(
            fontSize = PriterioTokens.fontSize.button,
            fontWeight = FontWeight(PriterioTokens.fontWeight.button),
            fontFamily = Vazirmatn,
            textDirection = TextDirection.ContentOrRtl,
        ),
        labelMedium = base.labelMedium.withVazirmatn(),
        labelSmall = base.labelSmall.withVazirmatn(),
    )
}

/**
 * Each call builds a new color scheme, new PriterioColors and PriterioMetrics instances, and a new
 * typography. The font-weight tokens in the metrics go through the same FontWeight range check as
 * the typography.
 */
@Composable
fun PriterioTheme(content: @Composable () -> Unit) {
    // Only six roles are overridden; every other role, such as secondary, tertiary, onBackground
    // or onError, keeps Material's light baseline value. The scheme is always light, because
    // nothing here reads the system dark-mode setting.
    val colorScheme = lightColorScheme(
        primary = PriterioTokens.color.brand,
        onPrimary = PriterioTokens.color.brandInk,
        background = PriterioTokens.color.background,
        surface = PriterioTokens.color.surface,
        onSurface = PriterioTokens.color.ink,
        error = PriterioTokens.color.error,
    )
    // The whole theme is laid out right-to-left.
    CompositionLocalProvider(
        LocalLayoutDirection provides LayoutDirection.Rtl,
        LocalPriterioColors provides PriterioColors(
            success = PriterioTokens.color.success,
            warning = PriterioTokens.color.warning,
            muted = PriterioTokens.color.muted,
            faint = PriterioTokens.color.faint,
            line = PriterioTokens.color.line,
            lineSoft = PriterioTokens.color.lineSoft,
            soft = PriterioTokens.color.soft,
            disabledBg = PriterioTokens.color.disabledBg,
            disabledInk = PriterioTokens.color.disabledInk,
            ghostBorder = PriterioTokens.color.ghostBorder,
            ghostBrandBorder = PriterioTokens.color.ghostBrandBorder,
            placeholder = PriterioTokens.color.placeholder,
            tabInactive = PriterioTokens.color.tabInactive,
            stepperTrack = PriterioTokens.color.stepperTrack,
            stepperIdle = PriterioTokens.color.stepperIdle,
            timelineUpcomingBorder = PriterioTokens.color.timelineUpcomingBorder,
            timelineDoneLine = PriterioTokens.color.timelineDoneLine,
        ),
        LocalPriterioMetrics provides PriterioMetrics(
            pad = PriterioTokens.space.pad,
            labelGap = PriterioTokens.space.labelGap,
            fieldGap = PriterioTokens.space.fieldGap,
            gridGap = PriterioTokens.space.gridGap,
            buttonHeight = PriterioTokens.size.buttonHeight,
            inputHeight = PriterioTokens.size.inputHeight,
            textareaHeight = PriterioTokens.size.textareaHeight,
            topbarMinHeight = PriterioTokens.size.topbarMinHeight,
            stepperNode = PriterioTokens.size.stepperNode,
            timelineMark = PriterioTokens.size.timelineMark,
            icon = PriterioTokens.size.icon,
            radiusCard = PriterioTokens.radius.card,
            radiusButton = PriterioTokens.radius.button,
            radiusInput = PriterioTokens.radius.input,
            fontSizeTopbarTitle = PriterioTokens.fontSize.topbarTitle,
            fontSizeButton = PriterioTokens.fontSize.button,
            fontSizeLabel = PriterioTokens.fontSize.label,
            fontSizeInput = PriterioTokens.fontSize.input,
            fontSizeStepper = PriterioTokens.fontSize.stepper,
            fontSizeTimelineTitle = PriterioTokens.fontSize.timelineTitle,
            fontSizeTimelineDetail = PriterioTokens.fontSize.timelineDetail,
            fontSizeTabLabel = PriterioTokens.fontSize.tabLabel,
            fontWeightTopbarTitle = FontWeight(PriterioTokens.fontWeight.topbarTitle),
            fontWeightButton = FontWeight(PriterioTokens.fontWeight.button),
            fontWeightLabel = FontWeight(PriterioTokens.fontWeight.label),
            fontWeightInput = FontWeight(PriterioTokens.fontWeight.input),
            fontWeightStepper = FontWeight(PriterioTokens.fontWeight.stepper),
            fontWeightTimelineTitle = FontWeight(PriterioTokens.fontWeight.timelineTitle),
            fontWeightTimelineDetail = FontWeight(PriterioTokens.fontWeight.timelineDetail),
            fontWeightTabLabel = FontWeight(PriterioTokens.fontWeight.tabLabel),
        ),
    ) {
        // MaterialTheme sits inside the provider so its content sees the right-to-left direction
        // and both locals. The typography is rebuilt on each recomposition of PriterioTheme.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = priterioTypography(),
            content = content,
        )
    }
}
