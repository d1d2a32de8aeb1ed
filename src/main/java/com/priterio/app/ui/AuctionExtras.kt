package com.priterio.app.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.app.data.Auction
import com.priterio.app.data.DeepLinks
import com.priterio.app.data.ImageRef
import com.priterio.app.data.ServerClock
import com.priterio.app.data.Venue
import com.priterio.app.data.Wallet
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzBottomSheet
import com.priterio.designsystem.component.priterioForwardIcon

/**
 * Anchored match: the whole string must be an http or https scheme followed by non-whitespace
 * characters, in any letter case.
 */
private val storeDetailUrlPattern = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)

/** A price is free when neither its money nor its coin part is positive. */
fun isFreePrice(price: Price): Boolean = price.money <= 0.0 && price.coin <= 0.0

/** Money and coin parts joined with " + "; a zero part is dropped and an
 *  all-zero price reads as [freeText]. */
fun formatPrice(price: Price, freeText: String = "رایگان"): String {
    // Parts are added only when positive, so negative parts are dropped like zeros. Money always
    // comes before coin.
    val parts = buildList {
        if (price.money > 0.0) add(formatToman(price.money))
        if (price.coin > 0.0) add("${moneyNumber(price.coin)} سکه")
    }
    return if (parts.isNotEmpty()) parts.joinToString(" + ") else freeText
}

/** Entry cost: free with a group ticket code, and free for auto-reveal
 *  auctions without a ticket. */
fun attendPriceOf(auction: Auction): Price {
    val price = Price(auction.bidConfig.attendPrice, auction.bidConfig.attendCoin)
    // A group code makes entry free whatever bidConfig says. Only auto-reveal auctions without a
    // ticket are free by type.
    return when (entryTicketKind(auction)) {
        EntryTicket.Code -> Price.Free
        EntryTicket.None -> if (auction.type == "autoReveal") Price.Free else price
        EntryTicket.Purchase -> price
    }
}

/** Per-bid charge; only charged bids outside dutch auctions and pack configs cost anything. */
fun bidPriceOf(auction: Auction): Price {
    val cfg = auction.bidConfig
    // Dutch auctions and pack configs never charge per bid, even with chargeBid set.
    return if (auction.type != "dutch" && cfg.type != "pack" && cfg.chargeBid) {
        Price(cfg.bidPrice, cfg.bidCoin)
    } else {
        Price.Free
    }
}

/**
 * The money part is the auction's finish price, and the coin part comes from the bid config.
 */
fun checkoutPriceOf(auction: Auction): Price =
    Price(auction.finishPrice, auction.bidConfig.checkoutCoin)

/** Which part of [price] the wallet can't cover; money is checked first. */
fun shortfallOf(price: Price, wallet: Wallet?): Shortfall = when {
    wallet == null -> Shortfall.None
    // Money is checked first, so a wallet short on both parts reports only Money. A null wallet
    // never reports a shortfall.
    wallet.availableBalance < price.money -> Shortfall.Money
    wallet.coinBalance < price.coin -> Shortfall.Coin
    else -> Shortfall.None
}

/**
 * True once joining an auction is off the table — it's closed or its end
 * time has passed.
 */
fun joiningClosed(auction: Auction, now: Long): Boolean =
    auction.isClosed || (auction.endTime > 0 && now >= auction.endTime)

/**
 * The phase of an auction from its lifecycle flag and start time. It reads
 * only the schedule and the lifecycle flag, never the acting user's
 * role/membership.
 */
fun auctionPhase(auction: Auction, now: Long): AuctionPhase = when {
    // The closed flag wins over the schedule, so a closed auction is Finished even before its
    // start time.
    auction.isClosed -> AuctionPhase.Finished
    // startTime equal to now already counts as Live. A passed endTime alone doesn't make it
    // Finished; only isClosed does.
    auction.startTime > now -> AuctionPhase.Upcoming
    else -> AuctionPhase.Live
}

/** Live status applies once the auction is no longer upcoming. */
fun showsLiveStatus(auction: Auction, now: Long): Boolean =
    auctionPhase(auction, now) != AuctionPhase.Upcoming

/**
 * The quorum an auction needs, or null when none applies — auto-reveal
 * auctions, or no positive attendee target. `attendeeNeeds` comes first,
 * `minAttendees` is the fallback.
 */
fun quorumTarget(auction: Auction): Int? {
    if (auction.type == "autoReveal") return null
    // When attendeeNeeds is set, even to 0, minAttendees is never consulted. With both null the
    // quorum is null.
    val target = auction.attendeeNeeds?.toInt() ?: auction.minAttendees ?: return null
    // A zero or negative target means no quorum, so callers never get a non-positive divisor.
    return target.takeIf { it > 0 }
}

/** In-person auctions need a ticket: a group code or a purchased one. */
fun entryTicketKind(auction: Auction): EntryTicket = when {
    // Auctions that aren't in person never need a ticket, whatever ticketMode holds.
    !auction.isInPerson -> EntryTicket.None
    // Any in-person ticketMode other than "group", including null, needs a purchased ticket.
    auction.ticketMode == "group" -> EntryTicket.Code
    else -> EntryTicket.Purchase
}

/** A ticket or a paid entry means an entry screen; anything else is a one-tap join. */
fun needsEntryScreen(auction: Auction): Boolean =
    entryTicketKind(auction) != EntryTicket.None || !isFreePrice(attendPriceOf(auction))

fun entryRules(kind: EntryTicket): List<String> = when (kind) {
    EntryTicket.Code -> listOf(
        "ورود با بلیت گروهی هزینه\u200cای ندارد.",
        "هر کد تا سقف ظرفیتش قابل استفاده است و هر کاربر فقط یک\u200cبار می\u200cتواند آن را ثبت کند.",
        "بدون کد معتبر امکان شرکت در این مزایده حضوری وجود ندارد.",
    )
    EntryTicket.None -> listOf("هزینه ورود از موجودی کیف پول کم می\u200cشود.")
    EntryTicket.Purchase -> listOf(
        "قیمت بلیت از موجودی کیف پول شما کم می\u200cشود.",
        "پس از خرید، یک کد بلیت اختصاصی برای شما صادر می\u200cشود.",
        "بدون بلیت امکان شرکت در این مزایده حضوری وجود ندارد.",
    )
}

fun attendFeeText(auction: Auction): String = when (entryTicketKind(auction)) {
    EntryTicket.Code -> "شرکت با بلیت گروهی (رایگان)"
    // Here needsEntryScreen reduces to whether the attend price is non-free.
    EntryTicket.None -> if (needsEntryScreen(auction)) {
        "هزینه شرکت  " + formatPrice(attendPriceOf(auction))
    } else {
        "شرکت در این مزایده رایگان است"
    }
    EntryTicket.Purchase -> "قیمت بلیت  " + formatPrice(attendPriceOf(auction))
}

/** Store-link safety: only a trimmed http(s) link without whitespace is
 *  returned; anything else is null. */
fun storeDetailUrl(link: String): String? {
    // Surrounding whitespace is stripped before the match, and the trimmed form is what the caller
    // gets back.
    val trimmed = link.trim()
    return if (storeDetailUrlPattern.matches(trimmed)) trimmed else null
}

/** Exact viewing window when the venue has both bounds, one bound otherwise. */
fun viewingWindowText(venue: Venue?): String? {
    if (venue == null) return null
    // A missing bound reads as 0, so null and non-positive bounds are both treated as absent.
    val start = venue.viewingStart ?: 0L
    val end = venue.viewingEnd ?: 0L
    return when {
        start > 0L && end > 0L -> "${fullDate(start)} تا ${fullDate(end)}"
        start > 0L -> "از ${fullDate(start)}"
        end > 0L -> "تا ${fullDate(end)}"
        else -> null
    }
}

/**
 * Share the auction as a plain-text intent (title + deep link).
 */
fun shareAuction(context: Context, auction: Auction) {
    val text = buildString {
        append(auction.title)
        // Without a positive display number there is no share link, and only the title is sent.
        if (auction.displayNumber > 0) { append("\n"); append(DeepLinks.auctionShareUrl(auction.displayNumber)) }
    }
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
    }
    context.startActivity(Intent.createChooser(send, "اشتراک‌گذاری"))
}

/** The server-corrected clock from LocalSyncedNow, falling back to a direct
 *  ServerClock.now() read while it is still zero. */
@Composable
internal fun syncedNow(): Long = LocalSyncedNow.current.takeIf { it != 0L } ?: ServerClock.now()

/**
 * The organizer as a chip (logo or a check mark), tappable to the business
 * page when the auction has a business.
 */
@Composable
fun OrganizerRow(
    auction: Auction,
    onBusiness: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val org = auction.business
    // Brand name first, then legal name, then a generic organizer label. With no business at all,
    // a fixed label is shown.
    val name = org?.let {
        it.brandName.trim().ifBlank { it.name.trim() }.ifBlank { "برگزارکننده" }
    } ?: "مزایدو"
    Row(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Paper)
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .then(if (org != null) Modifier.clickable { org.id?.trim()?.takeIf { it.isNotEmpty() }?.let { onBusiness(it) } } else Modifier)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val logo = org?.logo
        if (!logo.isNullOrBlank()) {
            RemoteImage(logo, name, modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)))
        } else {
            Box(
                Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(SuccessBg),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = SuccessInk) }
        }
        Column(Modifier.weight(1f)) {
            Text("برگزارکننده", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = LocalPriterioColors.current.muted)
            Text(name, fontWeight = FontWeight.ExtraBold, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (org != null) Icon(priterioForwardIcon, null, Modifier.size(18.dp), tint = LocalPriterioColors.current.muted)
    }
}

/**
 * The auction information strip — organizer, start countdown, in-person
 * details, quorum, campaign and a link to the status sheet.
 */
@Composable
fun AuctionInfoStrip(
    auction: Auction,
    onBusiness: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // now is read once per composition, so the countdown only advances when LocalSyncedNow changes
    // and recomposes. The ServerClock fallback doesn't trigger recomposition.
    val now = syncedNow()
    val phase = auctionPhase(auction, now)
    // remember, not rememberSaveable, so an open sheet closes on a configuration change.
    var showStatus by remember { mutableStateOf(false) }
    Column(modifier.fillMaxWidth().padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OrganizerRow(auction, onBusiness)

        // Not live yet: countdown to the start.
        if (phase == AuctionPhase.Upcoming) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(WarnBg).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("شروع مزایده تا", Modifier.weight(1f), color = WarnInk, fontWeight = FontWeight.Bold)
                Text(faDigits(remaining(auction.startTime, now)), color = WarnInk, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
            }
        }

        if (auction.isInPerson) InPersonCard(auction)

        // Quorum progress only until the auction finishes.
        if (phase != AuctionPhase.Finished) quorumTarget(auction)?.let { QuorumBar(auction.attendeesCount, it) }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            auction.campaign?.takeIf { it.title.isNotBlank() }?.let {
                Pill("کمپین: ${it.title}", SuccessBg, SuccessInk)
            }
            Spacer(Modifier.weight(1f))
            Text(
                "وضعیت مزایده", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                fontSize = 13.sp, modifier = Modifier.clickable { showStatus = true }.padding(4.dp),
            )
        }

        // The sheet gets the same phase and now as the strip, so the two never disagree.
        if (showStatus) AuctionStatusSheet(auction, phase, now) { showStatus = false }
    }
}

/** "مزایده حضوری" card — address, viewing window and the user's ticket line. */
@Composable
private fun InPersonCard(auction: Auction) {
    val muted = LocalPriterioColors.current.muted
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Paper)
            .border(1.dp, line, RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Pill("مزایده حضوری")
        auction.venue?.let { Text(it.address, fontWeight = FontWeight.Bold) }
        viewingWindowText(auction.venue)?.let {
            Text("بازدید حضوری: $it", color = muted, fontSize = 13.sp)
        }
        // Attended without a ticket code shows a generic confirmation line.
        if (auction.isAttended) {
            Text(
                auction.ticketCode?.let { "بلیت شما: ${ltrIsolate(it)}" } ?: "بلیت شما ثبت شد.",
                color = SuccessInk, fontWeight = FontWeight.Bold,
            )
        } else {
            Text("برای شرکت در مزایده به بلیت نیاز دارید.", color = muted, fontSize = 13.sp)
        }
    }
}

/** Quorum progress — target, not cap (the count keeps growing past it). */
@Composable
private fun QuorumBar(attendees: Int, target: Int) {
    // Meeting the target exactly counts as met.
    val met = attendees >= target
    // The target is positive, as quorumTarget guarantees, so this never divides by zero. The bar
    // is capped at full: 15 of 10 shows "15 از 10" with a full bar.
    val frac = (attendees.toFloat() / target.toFloat()).coerceIn(0f, 1f)
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Text("حد نصاب شرکت‌کننده", Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(
                faDigits("$attendees از $target"),
                color = if (met) SuccessInk else WarnInk,
                fontWeight = FontWeight.ExtraBold, fontSize = 13.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(line)) {
            Box(
                Modifier.fillMaxHeight().fillMaxWidth(frac)
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (met) SuccessInk else WarnInk),
            )
        }
        if (!met) {
            Text(
                "اگر تا پایان به حد نصاب نرسد، مزایده لغو و هزینه ورود برگردانده می‌شود.",
                Modifier.padding(top = 4.dp), color = LocalPriterioColors.current.faint, fontSize = 11.sp,
            )
        }
    }
}

/** Per-bid cost for the status sheet. Bid auctions show only the coin part;
 *  other types show the bid price plus the charged coin. null = free. */
fun statusBidCost(auction: Auction): Price? {
    val price = bidPriceOf(auction)
    // Bid auctions show only the coin part, and only when bidPriceOf charges it. Their bidPrice is
    // shown as the increment step instead.
    if (auction.type == "bidAuction") return if (price.coin > 0.0) Price(0.0, price.coin) else null
    // Money is the raw bidPrice whatever chargeBid says, and coin comes from bidPriceOf. For
    // example, a simple config with chargeBid false, bidPrice 1000 and bidCoin 2 gives Price(1000,
    // 0). A dutch auction likewise keeps only its bidPrice.
    val cost = Price(auction.bidConfig.bidPrice, price.coin)
    return if (!isFreePrice(cost)) cost else null
}

/** The status sheet — key/value rows; only rows that apply to the auction render. */
@Composable
private fun AuctionStatusSheet(auction: Auction, phase: AuctionPhase, now: Long, onDismiss: () -> Unit) {
    MzBottomSheet(onDismiss, "وضعیت مزایده") {
        val status = when (phase) {
            AuctionPhase.Upcoming -> "پیش رو"
            AuctionPhase.Live -> "در حال برگزاری"
            AuctionPhase.Finished -> "پایان‌یافته"
        }
        Kv("وضعیت", status)
        if (auction.displayNumber > 0) Kv("شماره مزایده", faDigits("${auction.displayNumber}"))
        Kv("نوع", typeLabel(auction.type))
        when (phase) {
            AuctionPhase.Upcoming -> Kv("زمان تا شروع", faDigits(remaining(auction.startTime, now)))
            AuctionPhase.Live -> Kv("زمان باقی‌مانده", faDigits(remaining(auction.endTime, now)))
            AuctionPhase.Finished -> Kv("پایان", shortDate(auction.endTime))
        }
        Kv("شرکت‌کننده‌ها", faDigits("${auction.attendeesCount}"))
        quorumTarget(auction)?.let { Kv("حد نصاب", faDigits("$it")) }
        Kv("تعداد پیشنهادها", faDigits("${auction.bidsCount}"))
        Kv("هزینه ورود", formatPrice(attendPriceOf(auction)))
        if (auction.type == "bidAuction" && auction.bidConfig.bidPrice > 0)
            Kv("گام افزایش", formatToman(auction.bidConfig.bidPrice))
        statusBidCost(auction)?.let { Kv("هزینه هر پیشنهاد", formatPrice(it)) }
        val cfg = auction.bidConfig
        // The deduction row only applies to non-dutch simple configs that have some bid price to
        // deduct.
        if (auction.type != "dutch" && cfg.type == "simple" && (cfg.bidPrice > 0 || cfg.bidCoin > 0))
            Kv("کسر از کیف پول", if (cfg.chargeBid) "بله" else "خیر")
        // Zero money, so formatPrice prints only the coin part.
        if (cfg.checkoutCoin > 0) Kv("سکه خرید نهایی", formatPrice(Price(0.0, cfg.checkoutCoin)))
        if (auction.marketPrice > 0) Kv("قیمت بازار", formatToman(auction.marketPrice))
        if (auction.type == "autoReveal" && auction.stageCount > 0) {
            Kv("مرحله", faDigits("${auction.currentStage} از ${auction.stageCount}"))
        }
        // Nulls are dropped before joining, and a blank result falls back to name, then "—".
        auction.winner?.let { w ->
            val nm = listOfNotNull(w.firstName, w.lastName).joinToString(" ").ifBlank { w.name ?: "—" }
            Kv("برنده", nm)
        }
        Spacer(Modifier.height(8.dp))
        Primary("بستن", onClick = onDismiss)
    }
}

/** Full-screen view of one or many images — double-tap to zoom on any
 *  single image, horizontal swipe across them, with a close button and a
 *  page counter on top. */
@Composable
fun FullscreenGallery(images: List<ImageRef>, start: Int, title: String, onDismiss: () -> Unit) {
    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        properties = androidx.compose.ui.window.DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The start is clamped into range; for example, start 7 with 3 images opens page 2. An
        // empty list clamps to 0 with a page count of 0.
        val pager = androidx.compose.foundation.pager.rememberPagerState(
            initialPage = start.coerceIn(0, (images.size - 1).coerceAtLeast(0))
        ) { images.size }
        Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black)) {
            androidx.compose.foundation.pager.HorizontalPager(state = pager, modifier = Modifier.fillMaxSize()) { page ->
                FullscreenGalleryPage(images, title)(this, page)
            }
            // Close (+ counter for galleries)
            Row(Modifier.align(Alignment.TopCenter).fillMaxWidth().statusBarsPadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(40.dp).clip(androidx.compose.foundation.shape.CircleShape)
                        .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.15f))
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, contentDescription = "بستن", tint = androidx.compose.ui.graphics.Color.White) }
                Spacer(Modifier.weight(1f))
                // currentPage is zero-based, so the counter adds one.
                if (images.size > 1) Text(faDigits("${pager.currentPage + 1}/${images.size}"), color = androidx.compose.ui.graphics.Color.White, fontWeight = FontWeight.Bold)
            }
            // Page dots
            if (images.size > 1) {
                Row(Modifier.align(Alignment.BottomCenter).padding(24.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    repeat(images.size) { i -> Box(Modifier.size(if (i == pager.currentPage) 10.dp else 6.dp).clip(androidx.compose.foundation.shape.CircleShape).background(androidx.compose.ui.graphics.Color.White.copy(alpha = if (i == pager.currentPage) 1f else 0.5f))) }
                }
            }
        }
    }
}

/** Zoom + pan on a single image. Double-tap toggles between 1x and 2.5x;
 *  pinch zooms (1x to 5x) and a drag pans while zoomed, otherwise the pager keeps the
 *  swipe. */
@Composable
internal fun ZoomableImage(url: String, title: String) {
    val scale = remember { androidx.compose.runtime.mutableFloatStateOf(1f) }
    val offset = remember { androidx.compose.runtime.mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
    val paged = Modifier.fillMaxSize()
        .pointerInput(Unit) {
            // Any zoom above 1x resets to 1x and recenters; otherwise it jumps to 2.5x. Offset
            // always resets.
            detectTapGestures(
                onDoubleTap = {
                    scale.floatValue = if (scale.floatValue > 1f) 1f else 2.5f
                    offset.value = androidx.compose.ui.geometry.Offset.Zero
                }
            )
        }
        // Pinch, or a drag while zoomed, moves the image; otherwise the pager gets the swipe.
        .pointerInput(Unit) { awaitEachGesture { zoomGestures(scale, offset) } }
    Box(paged, contentAlignment = Alignment.Center) {
        // graphicsLayer only transforms drawing, so the layout stays 420dp tall at any scale.
        RemoteImage(url, title, Modifier.fillMaxWidth().height(420.dp)
            .graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue, translationX = offset.value.x, translationY = offset.value.y), true)
    }
}

/** True only on the transition into live (false → true). */
fun shouldFocusBids(wasLive: Boolean, isLive: Boolean): Boolean = !wasLive && isLive
