package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.priterio.app.data.Auction
import com.priterio.app.data.AuctionPage
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.ServerClock
import com.priterio.app.data.isLoginRequired
import com.priterio.app.data.userMessage
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.LocalPriterioMetrics
import com.priterio.designsystem.component.MzCard

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToLong

/**
 * Reading this without a provider throws.
 */
internal val LocalRepository = staticCompositionLocalOf<PriterioRepository> { error("repository missing") }

/** Pull-to-refresh host for the visible screen; null on screens without one. */
internal val LocalRefreshHost = staticCompositionLocalOf<RefreshHostState?> { null }

/** Message for a failed load; null when the user is sent to login instead. */
internal fun Throwable.resourceError(): String? =
    if (isLoginRequired()) { LoginRedirect.request(); null } else userMessage("خطا")

private val toman = NumberFormat.getNumberInstance(Locale.forLanguageTag("fa-IR"))

/** The server's "now", advanced every 100 ms by ProvideSyncedClock; 0 when not provided. */
internal val LocalSyncedNow = staticCompositionLocalOf { 0L }

/** Flips the loaded auction's favorite flag on the server, then in the state. */
internal fun ResourceViewModel<Auction>.toggleFavorite() {
    val current = state.value ?: return
    // The new value is computed once, before the server call, so the server and the local update
    // receive the same flag.
    val next = !current.isFavorite
    mutate { repository ->
        repository.favorite(current.id, next)
        // This sets the flag to next rather than negating it again, so the state matches what was
        // sent even if it changed in between.
        val update: (Auction) -> Auction = { it.copy(isFavorite = next) }
        update
    }
}

/** Flips an auction's favorite flag on the server, then in the page's matching entries. */
internal fun ResourceViewModel<AuctionPage>.toggleFavorite(auction: Auction) {
    val next = !auction.isFavorite
    mutate { repository ->
        repository.favorite(auction.id, next)
        // Every entry with this id gets the new flag, and all other entries are kept as they are.
        val update: (AuctionPage) -> AuctionPage = { page ->
            page.copy(items = page.items.map { if (it.id == auction.id) it.copy(isFavorite = next) else it })
        }
        update
    }
}

internal fun formatToman(amount: Double): String = moneyNumber(amount) + " تومان"
/**
 * toLong drops any fraction, so 1234.9 is formatted as 1234 with fa-IR grouping.
 */
internal fun moneyNumber(amount: Double): String = toman.format(amount.toLong())
/**
 * Only ASCII 0–9 are mapped, and every other character passes through unchanged.
 */
internal fun faDigits(value: String): String =
    value.map { c -> val i = "0123456789".indexOf(c); if (i >= 0) "۰۱۲۳۴۵۶۷۸۹"[i] else c }.joinToString("")
/** Wraps the value in a left-to-right isolate so it reads correctly inside RTL text. */
internal fun ltrIsolate(value: String): String = "\u2066$value\u2069"
/** Mask a mobile number as the design shows it: 0912 *** **23. */
internal fun maskPhone(value: String): String {
    val digits = value.filter { it.isDigit() }
    // Values with fewer than six digits are returned unchanged: they are neither masked nor
    // isolated.
    if (digits.length < 6) return value
    return ltrIsolate(faDigits("${digits.take(4)} *** **${digits.takeLast(2)}"))
}
/** Jalali date of a timestamp in the device's time zone. */
internal fun jalaliOf(millis: Long): JalaliDate {
    val d = Instant.ofEpochMilli(millis)
        .atZone(ZoneId.systemDefault()).toLocalDate()
    return BirthDate.gregorianToJalali(d.year, d.monthValue, d.dayOfMonth)
}

internal fun shortDate(millis: Long): String {
    if (millis <= 0) return ""
    val j = jalaliOf(millis)
    // The months list is indexed from 0, while Jalali months start at 1.
    return faDigits("${j.day} ${BirthDate.months[j.month - 1].second}")
}
internal fun fullDate(millis: Long): String {
    if (millis <= 0) return ""
    val j = jalaliOf(millis)
    // Month and day are padded to two digits, so the result looks like 1402/07/05 written in
    // Persian digits.
    return faDigits("${j.year}/${"%02d".format(Locale.US, j.month)}/${"%02d".format(Locale.US, j.day)}")
}

/** Delivery window as date and clock time; the date is written once when both ends share a day. */
internal fun deliveryRangeLabel(from: Long?, to: Long?): String {
    // A missing start, a start at or before 0, or an end that is not after the start gives an
    // empty label.
    if (from == null || to == null || from <= 0 || to <= from) return ""
    val fd = jalaliOf(from); val td = jalaliOf(to)
    // Locale.US keeps the digits ASCII so faDigits can convert them. The time uses the device's
    // default zone, the same zone jalaliOf uses.
    fun clock(v: Long) = faDigits(SimpleDateFormat("HH:mm", Locale.US).format(Date(v)))
    return if (fd == td) "${fullDate(from)} · ${clock(from)} تا ${clock(to)}"
    else "${fullDate(from)} · ${clock(from)} تا ${fullDate(to)} · ${clock(to)}"
}

/** Clock of a stored timestamp in the app's faDigits convention. */
internal fun clockTime(millis: Long): String {
    if (millis <= 0) return ""
    return faDigits(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(millis)))
}

internal fun bidderLabel(isMine: Boolean, mobile: String?): String {
    if (isMine) return "شما"
    // A null number counts as empty. Fewer than four digits gives the plain label without digits.
    val digits = mobile.orEmpty().filter { it.isDigit() }.takeLast(4)
    return if (digits.length == 4) "کاربر ${faDigits(digits)}" else "کاربر"
}
internal fun typeLabel(type: String) = when (type) { "bidAuction" -> "مزایده افزایشی"; "autoReveal" -> "پیشنهاد مخفی"; "dutch" -> "مزایده هلندی"; else -> type }

internal fun remaining(endTime: Long, now: Long = ServerClock.now(), precise: Boolean = false): String {
    // The result is floored at 0, so a past end time shows 00:00:00 rather than negative values.
    val millis = (endTime - now).coerceAtLeast(0)
    // In the last ten seconds the precise form shows tenths of a second.
    if (precise && millis < 10_000) return "%d.%d".format(millis / 1000, (millis % 1000) / 100)
    // Hours are not wrapped at 24, so 26 hours left shows 26:00:00, and 3,725,000 ms shows
    // 01:02:05.
    val h = TimeUnit.MILLISECONDS.toHours(millis); val m = TimeUnit.MILLISECONDS.toMinutes(millis) % 60; val s = TimeUnit.MILLISECONDS.toSeconds(millis) % 60
    return "%02d:%02d:%02d".format(h, m, s)
}

/** Provides the live server clock, advanced every 100 ms for a smooth tick. */
@Composable
internal fun ProvideSyncedClock(content: @Composable () -> Unit) {
    // The state is seeded with the current server time so the first frame never sees 0.
    val now = remember { mutableLongStateOf(ServerClock.now()) }
    LaunchedEffect(Unit) {
        // The loop stops when the provider leaves composition, because LaunchedEffect cancels its
        // coroutine then.
        while (isActive) { now.longValue = ServerClock.now(); delay(100) }
    }
    // The provided value changes every tick. Because a static local invalidates all of content
    // when it changes, the whole subtree recomposes about ten times a second.
    CompositionLocalProvider(LocalSyncedNow provides now.longValue, content = content)
}

@Composable internal fun countdown(endTime: Long, precise: Boolean = false): String {
    val now = LocalSyncedNow.current
    // A value of 0 means no ProvideSyncedClock is above this point. The clock is then read
    // directly, and the countdown only updates when something else recomposes.
    return remaining(endTime, if (now == 0L) ServerClock.now() else now, precise)
}

/** Fraction of the bid window still left, between 0 and 1; 0 when there is no window. */
internal fun bidWindowLeft(endTime: Long, windowMs: Long, now: Long): Float {
    if (windowMs <= 0) return 0f
    // For example, 12,000 ms left of a 30,000 ms window gives 0.4. Times past the end give 0, and
    // times before the window gives 1.
    return ((endTime - now).toFloat() / windowMs).coerceIn(0f, 1f)
}

/**
 * The price a dutch auction is asking right now: it falls linearly from
 * startPrice at startTime to 0 at endTime.
 */
internal fun dutchLivePrice(startPrice: Double, startTime: Long, endTime: Long, now: Long): Double {
    val span = endTime - startTime
    // A zero or reversed span would divide by zero, so the start price is returned unchanged.
    if (span <= 0) return startPrice
    // Clamping keeps the result between 0 and startPrice: before startTime it stays at startPrice,
    // and after endTime it is 0.
    val elapsed = (now - startTime).coerceIn(0, span)
    // The price falls linearly over the span. For example, startPrice 1000 with 4 s of a 10 s span
    // elapsed gives 600.
    return startPrice * (span - elapsed) / span
}

/**
 * The stepped price offered: the live price raised to the nearest rung counted
 * down from startPrice. Step 0 means off, startPrice 0 means no anchor.
 */
internal fun dutchDisplayPrice(live: Double, step: Double, startPrice: Double): Double =
    if (step <= 0.0 || startPrice <= 0.0) live
    else if (live <= 0.0) 0.0
    else startPrice - floor((startPrice - min(live.coerceAtLeast(0.0).roundToLong().toDouble(), startPrice)) / step) * step

/** The price one step below what is offered; 0 once the floor is reached. */
internal fun dutchNextDisplayPrice(shown: Double, step: Double): Double =
    if (step <= 0.0 || shown <= 0.0) 0.0 else (shown - step).coerceAtLeast(0.0)

/** One step back up, never past the start price. */
internal fun dutchPreviousDisplayPrice(shown: Double, step: Double, startPrice: Double): Double =
    if (step <= 0.0 || startPrice <= 0.0 || shown >= startPrice) shown
    else (shown + step).coerceAtMost(startPrice)

/**
 * How far the live price has moved from the current rung toward the next one,
 * 0 at the rung price and 1 at the one below.
 */
internal fun dutchStepBurn(live: Double, step: Double, startPrice: Double): Float {
    if (step <= 0.0 || startPrice <= 0.0) return 0f
    val rung = dutchDisplayPrice(live, step, startPrice)
    // The next rung is clamped at 0, so the drop is smaller than step on the last rung. With rung
    // 100 and step 300, the drop is 100.
    val drop = rung - dutchNextDisplayPrice(rung, step)
    // The drop is 0 only when the rung is already 0, which happens once the live price reaches 0.
    if (drop <= 0.0) return 0f
    // Worked example: startPrice 1000, step 300, live 650 gives rung 700 and next rung 400, so the
    // burn is (700 − 650) / 300 ≈ 0.17.
    return ((rung - live.coerceIn(0.0, rung)) / drop).toFloat().coerceIn(0f, 1f)
}

@Composable internal fun ScreenColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = LocalPriterioMetrics.current.pad), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
}
@Composable internal fun LoadingBox() { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = MaterialTheme.colorScheme.primary) } }

@Composable internal fun ErrorText(message: String, modifier: Modifier = Modifier) =
    Text(message, modifier, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)

/** Auction card: type, title, final price, attendee count and time left. */
@Composable internal fun AuctionCard(auction: Auction, onClick: () -> Unit) {
    val colors = LocalPriterioColors.current
    MzCard(Modifier.fillMaxWidth().clickable(onClick = onClick)) { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(typeLabel(auction.type), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
        if (isDigital(auction)) Box(contentAlignment = Alignment.TopStart) { DigitalBadge(auction) }
        Text(auction.title, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
        Text(formatToman(auction.finishPrice), fontWeight = FontWeight.Bold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text("${auction.attendeesCount} شرکت‌کننده", color = colors.muted)
            // An ended lot shows a label instead of a countdown.
            Text(if (auction.isClosed) "پایان‌یافته" else faDigits(countdown(auction.endTime)), color = colors.muted)
        }
    } }
}

/** Shared loading, error and empty behavior for resource screens. */
@Composable internal fun <T> ResourceBody(state: UiState<T>, empty: String, isEmpty: (T) -> Boolean, content: @Composable (T) -> Unit) {
    val value = state.value
    val error = state.error

    when {
        // Order matters here: a loaded value always wins, so a refresh that is still loading or
        // has failed keeps showing the old content.
        state.loading && value == null -> LoadingBox()
        error != null && value == null -> ScreenColumn { Spacer(Modifier.height(24.dp)); ErrorText(error) }
        // A null value with no loading and no error is shown as the empty message.
        value == null || isEmpty(value) -> ScreenColumn { Spacer(Modifier.height(24.dp)); Text(empty, color = LocalPriterioColors.current.muted) }
        else -> content(value)
    }
}

/** Lazy list of auction cards, keyed by auction id. */
@Composable internal fun ListBody(items: List<Auction>, onOpen: (Auction) -> Unit) {
    // Ids must be unique within the list, because LazyColumn rejects duplicate keys.
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { items(items.size, key = { items[it].id }) { index ->
        val auction = items[index]
        AuctionCard(auction) { onOpen(auction) }
    } }
}

@Composable internal fun HeroMark(letter: String) {
    val colors = LocalPriterioColors.current
    Box(Modifier.fillMaxWidth().height(160.dp).background(colors.soft, RoundedCornerShape(16.dp)), contentAlignment = Alignment.Center) {
        Text(letter, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.displaySmall)
    }
}

@Composable internal fun SectionGap() { Spacer(Modifier.height(LocalPriterioMetrics.current.fieldGap)) }

@Composable internal fun Muted(text: String, modifier: Modifier = Modifier) = Text(text, modifier, color = LocalPriterioColors.current.muted)

@Composable internal fun PriceRow(label: String, price: Double) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label); Text(formatToman(price), fontWeight = FontWeight.Bold)
    }

@Composable internal fun StatusChip(text: String) {
    val colors = LocalPriterioColors.current
    Text(text, modifier = Modifier.background(colors.soft, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp), color = colors.success, fontWeight = FontWeight.Bold)
}

@Composable internal fun Avatar(name: String) {
    val colors = LocalPriterioColors.current
    Box(Modifier.size(56.dp).background(colors.soft, RoundedCornerShape(28.dp)), contentAlignment = Alignment.Center) {
        // A blank name falls back to a fixed letter, so the avatar is never empty.
        Text(name.take(1).ifBlank { "م" }, fontWeight = FontWeight.ExtraBold)
    }
}
