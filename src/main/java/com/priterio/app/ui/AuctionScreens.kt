/*
 * Compose screens for the auction area: the auction detail with its live room and bid dock, the
 * entry screen, the bid history, the deals shop and a deal's page. Each screen loads an auction
 * model and, where events matter, starts a room inside a DisposableEffect. Room callbacks patch
 * the loaded value in place or trigger a refresh. Purchases, bids and entries run as `act` blocks:
 * first a wallet check inside `withShortfallRedirect`, then the server call, then WalletRevision
 * or AuctionRevision signals. The detail screen shares toast, gallery and end-dialog state between
 * its effects and its overlays.
 */
package com.priterio.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.app.data.Auction
import com.priterio.app.data.AuctionRoom
import com.priterio.app.data.BidResult
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.ShopRoom
import com.priterio.app.data.displayAttributes
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzDialog
import com.priterio.designsystem.component.MzTextField
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

// The auction area's screens: the auction detail with its live room and bid dock, joining
// (entry fee, group ticket, ticket purchase), the bid history, the deals shop and a deal's page
// (buying a deal, or listing a won item for resale).

/** Index of the bids header in the auction list, where a start of bidding scrolls to. */
private const val BidsItem = 3

/**
 * Detail of one auction. The room keeps the value current, a list of header, bids and details
 * scrolls above the dock, and the toast, gallery and end dialog draw as overlays.
 */
@Composable
fun AuctionScreen(
    auctionId: String,
    onBack: () -> Unit,
    onEnterToWin: () -> Unit,
    onViewBids: () -> Unit,
    onOpenCart: () -> Unit,
    onBuyItNow: () -> Unit,
    onOpenDeal: () -> Unit,
    onDeposit: () -> Unit,
    onWalletHistory: () -> Unit,
    onOpenHome: () -> Unit,
    onOpenMine: () -> Unit,
    onViewWinningBid: () -> Unit,
    onSellerTap: (String) -> Unit,
) {
    val model = auctionResource("auction-$auctionId", auctionId)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val now = syncedNow()
    val auction = model.state.value
    // remember has no key, so the handlers keep the first callbacks they were given.
    val handlers = remember { ShortfallHandlers(onDeposit, onWalletHistory) }
    // ended is set only by a room close event. The dialog also needs the refetched auction to
    // report that it is closed.
    var ended by remember { mutableStateOf(false) }
    var gallery by remember { mutableStateOf<Int?>(null) }

    // Room events move the countdown, the price and the head count at once; a bid or the end also
    // refetches, so the bid list, the winner and the caller's own flags follow.
    DisposableEffect(auctionId) {
        // A zero endTime or finishPrice and a null head count keep the old values. closed only
        // ever turns true. For example, an update with endTime 0 and finishPrice 1,250,000 moves
        // only the price.
        val room = AuctionRoom(auctionId) { u ->
            model.apply { a ->
                a.copy(
                    endTime = if (u.endTime > 0) u.endTime else a.endTime,
                    finishPrice = if (u.finishPrice > 0) u.finishPrice else a.finishPrice,
                    isClosed = a.isClosed || u.closed,
                    attendeesCount = u.attendeesCount ?: a.attendeesCount,
                )
            }
            if (u.closed) ended = true
            if (u.bid || u.closed) model.refresh()
        }
        // The room is started before the dispose result is returned. That result runs when
        // auctionId changes or the screen leaves.
        room.start()
        RoomStopDisposer(room)
    }

    // When an auction the user is watching turns live, the list scrolls to its bids.
    val list = rememberLazyListState()
    var wasLive by remember { mutableStateOf(true) }
    // The first number counts requests. snapshotFlow skips equal values, so a second scroll to the
    // same item needs the counter to change.
    var focusTarget by remember { mutableStateOf(0 to 0) }
    val live = auction != null && auctionPhase(auction, now) == AuctionPhase.Live
    // Keyed on loaded and live, so this runs when the auction first loads or when the phase flips
    // to or from live, not on every update.
    LaunchedEffect(auction != null, live) {
        if (auction == null) return@LaunchedEffect
        if (shouldFocusBids(wasLive, live)) focusTarget = (focusTarget.first + 1) to BidsItem
        wasLive = live
    }
    LaunchedEffect(list) {
        // The pairs pass through BidTargetCheck first, and then the list animates to the item
        // index in the second slot.
        snapshotFlow { focusTarget }.filter(BidTargetCheck()).collect { list.animateScrollToItem(it.second) }
    }

    // Each new message or error of the model becomes a toast whose bar empties before it hides.
    val noticeState = remember { mutableStateOf<AuctionToastNotice?>(null) }
    val visibleState = remember { mutableStateOf(false) }
    val progress = remember { Animatable(1f) }
    var toastCount by remember { mutableIntStateOf(0) }
    // Keyed on the message and the error. A new value cancels the running effect, so an older
    // toast never reaches its own hide step.
    LaunchedEffect(model.state.message, model.state.error) {
        val error = model.state.error
        // An error takes precedence over a message. With neither, no toast starts.
        val text = error ?: model.state.message ?: return@LaunchedEffect
        // The counter gives each notice its own id, which the dismiss path compares against.
        toastCount += 1
        noticeState.value = AuctionToastNotice(text, if (error != null) AuctionToastTone.Error else AuctionToastTone.Success, toastCount)
        visibleState.value = true
        progress.snapTo(1f)
        // The bar empties over 4000 ms, and then the toast hides. The notice itself stays set so
        // the exit animation still has its text.
        progress.animateTo(0f, tween(4000, easing = LinearEasing))
        visibleState.value = false
    }

    Box(Modifier.fillMaxSize().background(Paper)) {
        Column(Modifier.fillMaxSize()) {
            // The favorite and share actions appear only once the auction has loaded.
            WireTop(auction?.title.orEmpty(), onBack) {
                if (auction != null) {
                    IconButton(onClick = { model.toggleFavorite() }) {
                        Icon(if (auction.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, "نشان کردن", tint = Ink)
                    }
                    IconButton(onClick = { shareAuction(context, auction) }) { Icon(Icons.Filled.Share, "اشتراک‌گذاری", tint = Ink) }
                }
            }
            ResourceBody(model.state, "مزایده پیدا نشد", { false }) { a -> Column(Modifier.fillMaxSize()) {
                // weight(1f) lets the list take the spare height, which keeps the dock below it on
                // screen.
                LazyColumn(Modifier.weight(1f), list, PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    item {
                        if (a.images.isNotEmpty()) {
                            val pager = rememberPagerState { a.images.size }
                            // Tapping a page opens the fullscreen gallery at that page.
                            HorizontalPager(pager, Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(16.dp))) { page ->
                                RemoteImage(a.images[page].url, a.title, Modifier.fillMaxSize().clickable { gallery = page })
                            }
                        }
                    }
                    item { AuctionHead(a, now) }
                    item { AuctionInfoStrip(a, onSellerTap) }
                    item {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("پیشنهادها (${faDigits("${a.bidsCount}")})", Modifier.weight(1f), fontWeight = FontWeight.ExtraBold)
                            Text("همه پیشنهادها", Modifier.clickable(onClick = onViewBids).padding(4.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                        }
                    }
                    if (a.bids.isEmpty()) item { Muted("هنوز پیشنهادی ثبت نشده است.") }
                    items(a.bids) { b ->
                        Row(Modifier.fillMaxWidth()) {
                            Text(bidderLabel(b.isMine, b.mobile), Modifier.weight(1f), fontWeight = if (b.isMine) FontWeight.Bold else FontWeight.Normal)
                            // A bid with no price is a hidden bid.
                            Text(b.price?.let { formatToman(it) } ?: "پیشنهاد مخفی", fontWeight = FontWeight.Bold)
                            Text(clockTime(b.time), Modifier.padding(start = 12.dp), color = LocalPriterioColors.current.muted)
                        }
                    }
                    // Raw attributes become label and value rows through displayAttributes.
                    a.attributes?.let { raw -> items(displayAttributes(raw)) { Kv(it.label, it.value) } }
                    if (a.description.isNotBlank()) item { Text(a.description) }
                    // When storeDetailUrl returns null, no store link item is added.
                    storeDetailUrl(a.detailLink)?.let { url ->
                        item {
                            Text(
                                "جزئیات کالا در فروشگاه", Modifier.clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) },
                                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                AuctionDock(a, now, model, handlers, onEnterToWin, onViewBids, onOpenCart, onBuyItNow, onOpenDeal, onViewWinningBid)
            } }
        }

        noticeState.value?.let { shown ->
            AnimatedVisibility(visibleState.value, Modifier.align(Alignment.TopCenter)) {
                // Reading the animatable value during composition makes each progress change
                // recompose this content.
                val prog: Float = progress.value
                // Keyed on shown and scope, so the dismiss callback keeps one identity while
                // progress recomposes.
                val onDismiss = remember<() -> Unit>(shown, scope) {
                    {
                        // The id is taken before hiding, so the delayed clear only removes this notice.
                        val id = shown.id
                        visibleState.value = false
                        // Clear the notice after a short delay, unless a newer one replaced it meanwhile
                        scope.launch {
                            delay(220L)
                            val notice = noticeState.value
                            if (notice != null && notice.id == id) {
                                noticeState.value = null
                            }
                        }
                    }
                }
                AuctionToastCard(shown, prog, onDismiss)
            }
        }
    }

    // Copied into a local value so the null checks below can smart-cast it.
    val a = auction
    gallery?.let { start -> if (a != null) FullscreenGallery(a.images, start, a.title) { gallery = null } }
    if (a != null && ended && a.isClosed) {
        // Winner is checked before attendance, so a winner who also attended still gets the winner
        // role.
        val role = when {
            a.isWinner -> AuctionEndRole.Winner
            a.isAttended -> AuctionEndRole.Loser
            else -> AuctionEndRole.Viewer
        }
        // Dismissing resets ended. A later close event from the room sets it again.
        MzDialog(onDismiss = { ended = false }) {
            Text(
                when (role) {
                    AuctionEndRole.Winner -> "تبریک! برنده مزایده شدید"
                    AuctionEndRole.Loser -> "مزایده تمام شد؛ این بار برنده نشدید"
                    AuctionEndRole.Viewer -> "مزایده به پایان رسید"
                },
                fontWeight = FontWeight.ExtraBold, fontSize = 18.sp,
            )
            // The final price beside a fixed label.
            Kv("قیمت نهایی", formatToman(a.finishPrice))
            when (role) {
                AuctionEndRole.Winner -> {
                    wonNote(a)?.let { Muted(it) }
                    Primary("پرداخت و خرید", onClick = onBuyItNow)
                    Ghost("سبد خرید", onOpenCart)
                }
                AuctionEndRole.Loser -> {
                    Primary("مزایده‌های من", onClick = onOpenMine)
                    Ghost("بازگشت به خانه", onOpenHome)
                }
                AuctionEndRole.Viewer -> {
                    Primary("مزایده‌های دیگر", onClick = onOpenHome)
                    Ghost("بستن") { ended = false }
                }
            }
        }
    }
}

/** Type, title, the current price (a dutch one falls with the clock) and the time left. */
@Composable
private fun AuctionHead(a: Auction, now: Long) {
    // The type pill, the title, the price for the current phase, the market price and the time
    // left.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Pill(if (a.isDeal) "آگهی واگذاری" else typeLabel(a.type))
            DigitalBadge(a)
        }
        Text(a.title, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
        val phase = auctionPhase(a, now)
        // A deal shows its checkout total. A live dutch auction shows its falling price rounded to
        // the display step. Everything else shows finishPrice.
        val price = when {
            a.isDeal -> checkoutCharge(a).total
            a.type == "dutch" && phase == AuctionPhase.Live ->
                dutchDisplayPrice(dutchLivePrice(a.startPrice, a.startTime, a.endTime, now), a.bidConfig.displayStep, a.startPrice)
            else -> a.finishPrice
        }
        Kv(if (phase == AuctionPhase.Finished) "قیمت نهایی" else "قیمت فعلی", formatToman(price))
        // The market price shows only when it is positive.
        if (a.marketPrice > 0) Kv("قیمت بازار", formatToman(a.marketPrice))
        // The countdown shows only while the auction is live, and never for a deal.
        if (phase == AuctionPhase.Live && !a.isDeal) Kv("زمان باقی‌مانده", faDigits(remaining(a.endTime, now)))
    }
}

/** The bottom dock: join, bid as the auction's type asks, or what a finished auction leaves to do. */
@Composable
private fun AuctionDock(
    a: Auction,
    now: Long,
    model: ResourceViewModel<Auction>,
    handlers: ShortfallHandlers,
    onEnterToWin: () -> Unit,
    onViewBids: () -> Unit,
    onOpenCart: () -> Unit,
    onBuyItNow: () -> Unit,
    onOpenDeal: () -> Unit,
    onViewWinningBid: () -> Unit,
) {
    // The first matching branch wins. Deals come first whatever the phase, then finished winners,
    // then non-members, and only then the live bid modes.
    val phase = auctionPhase(a, now)
    val busy = model.state.loading
    Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        when {
            a.isDeal -> if (a.isClosed && !a.isWinner) Muted("این آگهی فروخته شده است.") else Primary("خرید این آگهی", onClick = onOpenDeal)
            phase == AuctionPhase.Finished && a.isWinner -> {
                Text(checkoutStatusLabel(a), color = SuccessInk, fontWeight = FontWeight.ExtraBold)
                when {
                    // A paid win links to the transaction, and an unfinished win offers checkout.
                    // A win that is finished but unpaid shows only the status line.
                    a.isPaid -> Ghost("مشاهده تراکنش", onViewWinningBid)
                    !a.isFinished -> {
                        wonNote(a)?.let { Muted(it) }
                        Primary("پرداخت و خرید", onClick = onBuyItNow)
                        Ghost("سبد خرید", onOpenCart)
                        if (offersDeal(a)) Ghost("واگذاری حق خرید", onOpenDeal)
                    }
                }
            }
            phase == AuctionPhase.Finished -> Muted("این مزایده به پایان رسیده است.")
            // A user who has not joined either sees the deadline notice or gets the join button.
            !a.isAttended -> if (joiningClosed(a, now)) Muted("مهلت شرکت در این مزایده تمام شده است.") else {
                Muted(attendFeeText(a))
                Primary("شرکت در مزایده", enabled = !busy) {
                    // A free online entry joins in one tap; a fee or a ticket needs the entry screen.
                    if (needsEntryScreen(a)) onEnterToWin() else model.act { repo -> repo.attend(a.id); "در مزایده ثبت‌نام شدید" }
                }
            }
            // A member waits here until the auction turns live.
            phase == AuctionPhase.Upcoming -> Muted("ثبت‌نام شما انجام شده است؛ منتظر شروع مزایده باشید.")
            a.type == "dutch" -> {
                val step = a.bidConfig.displayStep
                val livePrice = dutchLivePrice(a.startPrice, a.startTime, a.endTime, now)
                val shown = dutchDisplayPrice(livePrice, step, a.startPrice)
                // With a display step, the bar shows how far the live price has burned into the
                // current step, and the next displayed price is listed.
                if (step > 0) {
                    LinearProgressIndicator(progress = { dutchStepBurn(livePrice, step, a.startPrice) }, Modifier.fillMaxWidth())
                    Muted("قیمت بعدی: ${formatToman(dutchNextDisplayPrice(shown, step))}")
                }
                // A dutch buy passes a free cost, and DutchBid supplies the call.
                Primary("خرید به قیمت ${formatToman(shown)}", enabled = !busy) { model.placeBid(Price.Free, handlers, DutchBid(a)) }
            }
            a.type == "autoReveal" -> {
                // The hidden amount is saved per auction id, so another auction starts with an
                // empty field.
                var hidden by rememberSaveable(a.id) { mutableStateOf("") }
                if (a.stageCount > 0) Muted("مرحله ${faDigits("${a.currentStage} از ${a.stageCount}")}")
                MzTextField(hidden, { hidden = it }, "مبلغ پیشنهاد مخفی (تومان)", keyboardType = KeyboardType.Number)
                // A blank or non-numeric amount parses to null, which keeps the button disabled.
                val price = hidden.toDoubleOrNull()
                Primary("ثبت پیشنهاد مخفی", enabled = !busy && price != null) {
                    model.placeBid(bidPriceOf(a), handlers) { repo -> repo.bid(a.id, price) }
                }
                Ghost("پیشنهادهای من", onViewBids)
            }
            else -> {
                // bidTime is read as seconds. For example, 10.0 becomes a 10000 ms window.
                val windowMs = (a.bidConfig.bidTime * 1000).toLong()
                if (windowMs > 0) LinearProgressIndicator(progress = { bidWindowLeft(a.endTime, windowMs, now) }, Modifier.fillMaxWidth())
                // A bidAuction's bidPrice is its step, so a bid there is charged only its coin part.
                val cost = if (a.type == "bidAuction") statusBidCost(a) ?: Price.Free else bidPriceOf(a)
                // The cost is written into the label unless it is free.
                Primary(if (isFreePrice(cost)) "ثبت پیشنهاد" else "ثبت پیشنهاد (${formatPrice(cost)})", enabled = !busy) {
                    model.placeBid(cost, handlers, BidDockBid(a))
                }
            }
        }
    }
}

/**
 * Sends a bid once the wallet covers [cost] (a shortfall goes to deposit or coins), then reloads
 * the auction. The model is loading meanwhile, which keeps the bid buttons from sending twice.
 */
private fun ResourceViewModel<Auction>.placeBid(
    cost: Price,
    handlers: ShortfallHandlers,
    bid: suspend (PriterioRepository) -> BidResult,
) = act { repo ->
    withShortfallRedirect(handlers) {
        // If the wallet check throws, the bid is never sent, because the two calls run in this
        // order.
        repo.checkAffordable(cost)
        bid(repo)
    }
    // This is reached only when the redirect block returns, so a failed bid sends no wallet
    // signal.
    WalletRevision.changed()
    "پیشنهاد شما ثبت شد"
}

/**
 * The tone picks the colors. A tap on the card dismisses it, and the bar shows the share of the
 * toast's time still left.
 */
@Composable
private fun AuctionToastCard(notice: AuctionToastNotice, progress: Float, onDismiss: () -> Unit) {
    val error = notice.tone == AuctionToastTone.Error
    val ink = if (error) MaterialTheme.colorScheme.error else SuccessInk
    Column(
        Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (error) Color(0xFFFDECEC) else SuccessBg).clickable(onClick = onDismiss).padding(12.dp),
    ) {
        Text(notice.text, color = ink, fontWeight = FontWeight.Bold)
        LinearProgressIndicator(progress = { progress }, Modifier.fillMaxWidth().padding(top = 8.dp), color = ink)
    }
}

/**
 * The joining screen. It shows the fee and the rules, warns about a shortfall before the tap, then
 * attends with a promo code or a group ticket code.
 */
@Composable
fun EntryFeeScreen(
    auctionId: String,
    onBack: () -> Unit,
    onDeposit: () -> Unit,
    onWalletHistory: () -> Unit,
    onBrowseAuctions: () -> Unit,
    onOpenAuction: () -> Unit,
) {
    val model = auctionResource("entry-$auctionId", auctionId)
    // The wallet is loaded as its own model, so its balances show apart from the auction's state.
    val wallet = walletResource("entry-wallet")
    var promo by rememberSaveable { mutableStateOf("") }
    var ticket by rememberSaveable { mutableStateOf("") }
    val now = syncedNow()
    val handlers = remember { ShortfallHandlers(onDeposit, onWalletHistory) }
    Column(Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState())) {
        WireTop("شرکت در مزایده", onBack)
        ResourceBody(model.state, "مزایده پیدا نشد", { false }) { a ->
            val kind = entryTicketKind(a)
            val price = attendPriceOf(a)
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                SoftCard {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(a.title, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                        Text(attendFeeText(a), fontWeight = FontWeight.Bold)
                    }
                }
                entryRules(kind).forEach { Muted("• $it") }
                wallet.state.value?.let { w ->
                    Kv("موجودی کیف پول", formatToman(w.availableBalance))
                    if (price.coin > 0) Kv("موجودی سکه", "${moneyNumber(w.coinBalance)} سکه")
                    // A shortfall is warned about before the tap, with a link to deposit money or
                    // to buy coins.
                    when (shortfallOf(price, w)) {
                        Shortfall.Money -> { ErrorText(MoneyShortMessage); Ghost("افزایش موجودی", onDeposit) }
                        Shortfall.Coin -> { ErrorText(CoinShortMessage); Ghost("خرید سکه", onWalletHistory) }
                        Shortfall.None -> Unit
                    }
                }
                when {
                    a.isAttended -> {
                        Text("ثبت‌نام شما در این مزایده انجام شد.", color = SuccessInk, fontWeight = FontWeight.Bold)
                        a.ticketCode?.let { Text("بلیت شما: ${ltrIsolate(it)}", fontWeight = FontWeight.Bold) }
                        Primary("مشاهده مزایده", onClick = onOpenAuction)
                        Ghost("مزایده‌های دیگر", onBrowseAuctions)
                    }
                    joiningClosed(a, now) -> {
                        ErrorText("مهلت شرکت در این مزایده تمام شده است.")
                        Ghost("مزایده‌های دیگر", onBrowseAuctions)
                    }
                    else -> {
                        // A group ticket asks for its code. A paid entry with no ticket offers an
                        // optional promo field, and a free one shows neither.
                        if (kind == EntryTicket.Code) MzTextField(ticket, { ticket = it }, "کد بلیت گروهی")
                        else if (!isFreePrice(price)) MzTextField(promo, { promo = it }, "کد تخفیف (اختیاری)")
                        val label = when (kind) {
                            EntryTicket.Code -> "ثبت کد و شرکت"
                            EntryTicket.Purchase -> "خرید بلیت"
                            EntryTicket.None -> if (isFreePrice(price)) "شرکت رایگان" else "پرداخت و شرکت"
                        }
                        // For a code entry the button also needs a non-blank ticket.
                        Primary(label, enabled = !model.state.loading && (kind != EntryTicket.Code || ticket.isNotBlank())) {
                            model.act { repo ->
                                withShortfallRedirect(handlers) {
                                    repo.checkAffordable(price)
                                    // Both codes are always sent, and a field that was not shown
                                    // stays an empty string.
                                    repo.attend(a.id, promo, ticket)
                                }
                                WalletRevision.changed()
                                // Both signals are sent only after attend returns.
                                AuctionRevision.changed(a.id)
                                "ثبت‌نام شما انجام شد"
                            }
                        }
                    }
                }
                model.state.error?.let { ErrorText(it) }
            }
        }
    }
}

/**
 * The bid history. The auction and its bids load together as a pair, and a user's own hidden bids
 * can be edited or revealed while the auction runs.
 */
@Composable
fun BidsScreen(id: String, onBack: () -> Unit) {
    val model = resource("bids-$id") { repo -> repo.auction(id) to repo.bids(id) }
    val now = syncedNow()
    // Only one bid is edited at a time. This state is not saveable, so recreation closes the
    // editor.
    var editing by remember { mutableStateOf<String?>(null) }
    var price by rememberSaveable { mutableStateOf("") }
    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop("تاریخچه پیشنهادها", onBack)
        ResourceBody(model.state, "", { false }) { (a, bids) ->
            LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Text(a.title, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                    Kv(if (a.isClosed) "قیمت نهایی" else "بالاترین پیشنهاد", formatToman(a.finishPrice))
                    model.state.message?.let { Text(it, color = SuccessInk, fontWeight = FontWeight.Bold) }
                    model.state.error?.let { ErrorText(it) }
                }
                if (bids.isEmpty()) item { WireEmpty("هنوز پیشنهادی ثبت نشده است.") }
                items(bids, key = { it.id }) { b ->
                    SoftCard {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(Modifier.fillMaxWidth()) {
                                Text(b.price?.let { formatToman(it) } ?: "پیشنهاد مخفی", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                                Text(clockTime(b.createdAt), color = LocalPriterioColors.current.muted)
                            }
                            // A staged bid shows its stage and whether it has been revealed.
                            b.revealingStage?.let { Muted("مرحله ${faDigits("$it")}" + if (b.isRevealed) " · آشکار شده" else " · مخفی") }
                            // A hidden bid's price reaches only its owner, so a priced hidden bid is the
                            // user's own: it can still be changed or revealed while the auction runs.
                            if (!b.isRevealed && b.price != null && !a.isClosed) {
                                if (editing == b.id) {
                                    MzTextField(price, { price = it }, "مبلغ جدید (تومان)", keyboardType = KeyboardType.Number)
                                    Primary("ذخیره پیشنهاد", enabled = price.toDoubleOrNull() != null) {
                                        model.act { repo ->
                                            repo.editBid(id, b.id, price.toDouble())
                                            // The editor closes only after editBid returns.
                                            editing = null
                                            "پیشنهاد شما ویرایش شد"
                                        }
                                    }
                                } else Ghost("ویرایش پیشنهاد") { editing = b.id; price = "" }
                                Ghost("آشکار کردن پیشنهاد") {
                                    model.act { repo -> repo.reveal(id, b.id); AuctionRevision.changed(id); "پیشنهاد شما آشکار شد" }
                                }
                            }
                        }
                    }
                }
                // The extra bid button shows only for a member while the auction is live, and not
                // for the dutch or autoReveal types.
                if (a.isAttended && auctionPhase(a, now) == AuctionPhase.Live && a.type != "dutch" && a.type != "autoReveal") item {
                    Primary("ثبت پیشنهاد", enabled = !model.state.loading) {
                        model.act { repo -> BidHistoryBid(a)(repo); AuctionRevision.changed(id); WalletRevision.changed(); "پیشنهاد شما ثبت شد" }
                    }
                }
            }
        }
    }
}

/**
 * The deals shop. It lists deal listings and drops one as soon as the shop room reports it
 * reserved.
 */
@Composable
fun DealsScreen(onAuction: (Auction) -> Unit) {
    val model = resource("deals") { it.deals() }
    // A deal someone reserved leaves the shop at once, as the shop room tells it.
    DisposableEffect(Unit) {
        // The reserved item is filtered out of the loaded page in place, with no refetch.
        val room = ShopRoom { id -> model.apply { page -> page.copy(items = page.items.filterNot { it.id == id }) } }
        room.start()
        RoomDisposable(room)
    }
    Column(Modifier.fillMaxSize().background(Paper)) {
        Column(Modifier.padding(16.dp)) {
            Text("فروشگاه", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            Muted("آگهی‌های واگذاری: حق خرید کالاهای برنده‌شده، با قیمت تمام‌شده")
        }
        // An empty item list shows the empty message instead of the list.
        ResourceBody(model.state, "فعلاً آگهی واگذاری‌ای نیست.", { it.items.isEmpty() }) { page -> ListBody(page.items, onAuction) }
    }
}

/**
 * deal/{id}: for a deal listing, its prices and buying it (reserve, then checkout); for an auction
 * the user won, listing its right to buy for resale at a premium.
 */
@Composable
fun DealDetailScreen(id: String, onBack: () -> Unit, onCheckout: (String) -> Unit) {
    // The model loads the auction for this id, whether it turns out to be a deal listing or an
    // auction the user won.
    val model = auctionResource("deal-$id", id)
    var premium by rememberSaveable { mutableStateOf("") }
    // While a deal is open here, a sale to someone else shows at once.
    DisposableEffect(id) {
        // Only a sale of this id triggers a refresh; other sales are ignored.
        val room = ShopRoom { sold -> if (sold == id) model.refresh() }
        room.start()
        RoomStopEffect(room)
    }
    Column(Modifier.fillMaxSize().background(Paper).verticalScroll(rememberScrollState())) {
        // The resale title shows only when the loaded auction is known not to be a deal. While
        // loading, the deal title shows.
        WireTop(if (model.state.value?.isDeal == false) "واگذاری حق خرید" else "آگهی واگذاری", onBack)
        ResourceBody(model.state, "آگهی پیدا نشد", { false }) { a ->
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(a.title, fontWeight = FontWeight.ExtraBold, fontSize = 18.sp)
                if (a.isDeal) {
                    val charge = checkoutCharge(a)
                    Kv("قیمت کالا", formatToman(charge.goods))
                    Kv("حق واگذاری", formatToman(charge.sale))
                    Kv("مبلغ قابل پرداخت", formatToman(charge.total))
                    if (a.marketPrice > 0) Kv("قیمت بازار", formatToman(a.marketPrice))
                    // A settled purchase comes first, then one sold to someone else. Otherwise a
                    // winner continues to checkout and anyone else buys.
                    when {
                        a.isPaid || a.isFinished -> Muted(settledPurchaseNote(a))
                        a.isClosed && !a.isWinner -> Muted("این آگهی فروخته شده است.")
                        else -> Primary(if (a.isWinner) "ادامه خرید" else "خرید آگهی", enabled = !model.state.loading) {
                            model.act { repo ->
                                repo.purchase(a.id)
                                AuctionRevision.changed(a.id)
                                // Navigation to checkout happens inside the act, only after
                                // purchase and the revision signal succeed.
                                onCheckout(a.id)
                                "آگهی برای شما رزرو شد"
                            }
                        }
                    }
                } else {
                    val prices = listingPrices(a)
                    val closed = dealClosedPrice(a)
                    Kv("قیمت تمام‌شده", formatToman(closed))
                    Kv("قیمت بازار", formatToman(prices.market))
                    when {
                        // A non-physical auction is refused before the winner and availability
                        // checks run.
                        !offersDeal(a) -> ErrorText("مزایده غیرفیزیکی قابل واگذاری نیست")
                        !a.isWinner || listingAvailableCount(a) == 0 || a.isFinished -> Muted("حق خرید این کالا قابل واگذاری نیست.")
                        else -> {
                            Muted(sellerListingHint(closed, prices.market))
                            MzTextField(premium, { premium = it }, "حق واگذاری (تومان)", keyboardType = KeyboardType.Number)
                            // A blank or invalid premium counts as 0.
                            val listing = premium.toDoubleOrNull() ?: 0.0
                            // The buyer's price is the closed price plus the premium. For example,
                            // 4,000,000 plus 300,000 gives 4,300,000.
                            Kv("قیمت خرید برای خریدار", formatToman(closed + listing))
                            Primary("ثبت آگهی", enabled = !model.state.loading && sellerListingAllowed(closed, listing, prices.market)) {
                                // The callback given to DealCreateAction signals the auction's
                                // revision and then goes back.
                                model.act(block = DealCreateAction(a.id, listing) { AuctionRevision.changed(a.id); onBack() })
                            }
                        }
                    }
                }
                model.state.error?.let { ErrorText(it) }
            }
        }
    }
}
