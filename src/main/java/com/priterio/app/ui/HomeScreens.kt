/*
 * Builds the home, saved, mine, campaigns, single campaign and content screens, each getting its
 * data through resource, which takes a string key and a suspend fetch on PriterioRepository and
 * returns a model whose state carries value, loading, error and message. The key picks the model,
 * so screens build it from their inputs (filters, campaign id, content key) and remember the fetch
 * lambda on those same inputs. Home splits its page into a featured first auction and a two-column
 * grid of the rest, with up to four deals between them. Saved and mine share one grid tab whose
 * save toggles go back to that tab's own model.
 */
package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.priterio.app.data.Auction
import com.priterio.app.data.AuctionPage
import com.priterio.app.data.Campaign
import com.priterio.app.data.PlatformContent
import com.priterio.app.data.PriterioRepository
import com.priterio.designsystem.LocalPriterioColors
import com.priterio.designsystem.component.MzCard
import com.priterio.designsystem.component.MzTextField

/** The chip that lifts the category filter. */
private const val AllCategories = "همه"

/**
 * Home: search and status filters over the open auctions, category chips, the featured auction,
 * the deals strip and the grid of the rest. The search, status and notifications controls are the
 * home tour's targets.
 */
@Composable
fun HomeScreen(
    onOpenAuction: (Auction) -> Unit,
    onOpenDeals: () -> Unit,
    onOpenNotices: () -> Unit,
) {
    // The tour marks the notifications, search and status controls through tourTarget.
    val tour = LocalTour.current
    // rememberSaveable keeps the search text and status across activity recreation; status starts
    // as "live".
    var search by rememberSaveable { mutableStateOf("") }
    var status by rememberSaveable { mutableStateOf("live") }
    // Kept as a MutableState rather than delegated, because the chip row receives the state itself
    // and writes the chosen chip into it; starting at AllCategories means no category filter.
    val category = rememberSaveable { mutableStateOf(AllCategories) }
    // The chip row puts AllCategories in front of this list, and shows only that chip while the
    // list is still null.
    val categories = resource("home-categories") { it.categories() }
    // Each filter combination has its own model, so going back to one shows it without a reload.
    val query = search.trim()
    // A new fetch lambda is made only when a filter changes, matching the model key built below.
    val fetch: suspend (PriterioRepository) -> AuctionPage = remember(query, status, category.value) {
        { it.openAuctions(query, category.value.takeIf { c -> c != AllCategories }, status) }
    }
    // For example status "upcoming" and search "  lamp " give a key starting "home-upcoming-" and
    // ending "-lamp".
    val model = resource("home-$status-${category.value}-$query", fetch)
    val deals = resource("home-deals") { it.deals() }
    // A page not loaded yet gives an empty list, which drives the loading, error and empty rows
    // below.
    val items = model.state.value?.items.orEmpty()
    val featured = items.firstOrNull()
    // With a single result the featured card shows it and the grid of the rest stays empty.
    val recent = items.drop(1)
    // Only the first four deals appear on home; the header opens the full deals list.
    val dealItems = deals.state.value?.items.orEmpty().take(4)

    Column(Modifier.fillMaxSize().background(Paper)) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("مزایده‌ها", Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
            IconButton(onClick = onOpenNotices, modifier = Modifier.tourTarget("notifications", tour)) {
                Icon(Icons.Outlined.Notifications, contentDescription = "اعلان‌ها", tint = Ink)
            }
        }
        MzTextField(
            value = search,
            onValueChange = { search = it },
            label = "جست‌وجو",
            placeholder = "نام کالا",
            modifier = Modifier.padding(horizontal = 20.dp).tourTarget("search", tour),
        )
        FilterPills(
            listOf("live" to "در جریان", "upcoming" to "آینده", "finished" to "پایان\u200cیافته"),
            status,
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp).tourTarget("status", tour),
        ) { status = it }
        // Two fixed columns; rows meant to span the width use the full span below.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A span of 2 fills both columns.
            val full: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope) -> GridItemSpan = { GridItemSpan(2) }
            // The chip row comes first in every state, so the category can be changed while
            // loading or after an error.
            item(span = full) { ChipRowItem(listOf(AllCategories) + categories.state.value.orEmpty(), category)(this) }
            // The error row appears only with no items; when a reload fails over a shown list, the
            // old items stay and the error is not shown here.
            model.state.error?.takeIf { items.isEmpty() }?.let { item(span = full, content = ErrorItem(it)) }
            // The spinner appears only while nothing is shown, so a reload keeps the old items on
            // screen instead.
            if (model.state.loading && items.isEmpty()) item(span = full) { LoadingBox() }
            // The empty message needs the load finished without error and no items at all.
            if (!model.state.loading && model.state.error == null && items.isEmpty()) {
                item(span = full) { WireEmpty("مزایده‌ای با این مشخصات نیست.") }
            }
            // The featured card spans both columns.
            featured?.let { item(span = full, content = FeaturedItem(it, onOpenAuction)) }
            // The deals header and cards are added only when at least one deal exists.
            if (dealItems.isNotEmpty()) {
                item(span = full, content = HomeDealsItem(onOpenDeals))
                // Deal keys carry a "deal-" prefix so they differ from the grid's keys, which are
                // the bare ids; lazy grid keys must be unique even if an auction appears in both
                // lists.
                items(
                    dealItems.size,
                    key = HomeDealsItemsKey({ "deal-${it.id}" }, dealItems),
                    span = HomeDealsItemsSpan({ GridItemSpan(1) }, dealItems),
                    contentType = HomeDealsItemsContentType(HomeDealsNoContentType, dealItems),
                ) { index -> HomeDealsContent(dealItems, onOpenAuction, deals)(this, index) }
            }
            // The rest of the auctions, one column each and so two per row, keyed by id.
            items(
                recent.size,
                key = HomeItemsKey({ it.id }, recent),
                span = HomeItemsSpan({ GridItemSpan(1) }, recent),
                contentType = HomeItemsContentType(HomeItemsNoContentType, recent),
            ) { index -> HomeItemsContent(recent, onOpenAuction, model)(this, index) }
        }
    }
}

/** The wide card of the first auction: picture, kind, title, price and time left. */
@Composable
internal fun FeaturedAuction(auction: Auction, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The whole card is one click target.
    MzCard(modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null url is passed when the auction has no images.
            RemoteImage(
                auction.images.firstOrNull()?.url,
                auction.title,
                Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)),
            )
            Text(typeLabel(auction.type), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            Text(auction.title, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(formatToman(shownPrice(auction)), fontWeight = FontWeight.Bold)
                // A closed auction shows the finished label; otherwise the countdown to endTime,
                // passed through faDigits.
                Text(if (auction.isClosed) "پایان‌یافته" else faDigits(countdown(auction.endTime)), color = LocalPriterioColors.current.muted)
            }
        }
    }
}

/** A grid card: picture with the save toggle, title, price and time left. */
@Composable
internal fun MiniAuction(auction: Auction, onClick: () -> Unit, onFavorite: () -> Unit) {
    val colors = LocalPriterioColors.current
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Box {
            RemoteImage(auction.images.firstOrNull()?.url, auction.title, Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(10.dp)))
            // The save toggle sits over the picture's top-start corner and calls onFavorite, not
            // the card's onClick.
            IconButton(onClick = onFavorite, modifier = Modifier.align(Alignment.TopStart)) {
                // isFavorite picks the filled or outlined heart, its description and its tint
                // together.
                Icon(
                    if (auction.isFavorite) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = if (auction.isFavorite) "حذف نشان" else "نشان کردن",
                    tint = if (auction.isFavorite) MaterialTheme.colorScheme.primary else Ink,
                )
            }
        }
        DigitalBadge(auction)
        Text(auction.title, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(formatToman(shownPrice(auction)), fontWeight = FontWeight.ExtraBold, fontSize = 13.sp)
        // Order matters: a deal shows the deal label even when closed, then a closed auction shows
        // finished, and only an open auction shows its countdown.
        Text(
            when {
                auction.isDeal -> "آگهی واگذاری"
                auction.isClosed -> "پایان‌یافته"
                else -> faDigits(countdown(auction.endTime))
            },
            color = colors.muted,
            fontSize = 12.sp,
        )
    }
}

/** A deal costs the goods plus the seller's premium; an auction shows its price so far. */
private fun shownPrice(auction: Auction): Double =
    if (auction.isDeal) checkoutCharge(auction).total
    else auction.finishPrice.takeIf { it > 0 } ?: auction.startPrice

/** The saved tab: the auctions and deals the user saved; a card opens by its kind. */
@Composable
fun SavedScreen(onOpen: (kind: String, id: String) -> Unit) {
    val model = resource("saved") { it.saved() }
    // The kind passed up is "deal" when isDeal is set, otherwise "auction".
    AuctionGridTab("نشان‌شده‌ها", model, "هنوز مزایده‌ای نشان نکرده‌اید.") { onOpen(if (it.isDeal) "deal" else "auction", it.id) }
}

/** The mine tab: auctions the user attended, bid on or won, and the deals they reserved or listed. */
@Composable
fun MineScreen(asTab: Boolean, onOpenAuction: (Auction) -> Unit) {
    val model = resource("mine") { it.mine() }
    // Outside the tab the title is null and AuctionGridTab draws no header.
    AuctionGridTab(if (asTab) "مزایده‌های من" else null, model, "هنوز در مزایده‌ای شرکت نکرده‌اید.", onOpenAuction)
}

/** A tab's title over a grid of auction cards; each card's save toggle updates this list. */
@Composable
private fun AuctionGridTab(title: String?, model: ResourceViewModel<AuctionPage>, empty: String, onOpen: (Auction) -> Unit) {
    Column(Modifier.fillMaxSize().background(Paper)) {
        title?.let { Text(it, Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp, bottom = 8.dp), fontSize = 24.sp, fontWeight = FontWeight.ExtraBold) }
        // A loaded page with no items shows the empty message instead of the grid.
        ResourceBody(model.state, empty, { it.items.isEmpty() }) { page ->
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The toggle goes through this tab's own model, so the card updates in this list.
                items(page.items, key = { it.id }) { a -> MiniAuction(a, onClick = { onOpen(a) }, onFavorite = { model.toggleFavorite(a) }) }
            }
        }
    }
}

/** The campaigns list; a row opens its campaign. */
@Composable
fun CampaignsScreen(onBack: () -> Unit, onCampaignClick: (String) -> Unit) {
    val list = resource("campaigns") { it.campaigns() }
    Column(Modifier.fillMaxSize().background(Paper)) {
        WireTop("کمپین‌ها", onBack)
        // An empty list shows the no-campaigns message.
        ResourceBody(list.state, "فعلاً کمپینی نیست.", { it.isEmpty() }) { rows ->
            LazyColumn(contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A row passes only the campaign id up; the campaign screen fetches it again by
                // that id.
                items(rows, key = { it.id }) { row -> SoftCard(Modifier.clickable { onCampaignClick(row.id) }) { CampaignRowContent(row) } }
            }
        }
    }
}

/**
 * One campaign: its progress and reward, the claim once the goal is met, and for a campaign that
 * asks for identity verification the way to KYC while the user is not verified.
 */
@Composable
fun CampaignScreen(campaignId: String, onBack: () -> Unit, onContribute: () -> Unit) {
    // The fetch is rebuilt only when campaignId changes, matching the "campaign-" key below.
    val fetch: suspend (PriterioRepository) -> Campaign = remember(campaignId) { { it.campaign(campaignId) } }
    val model = resource("campaign-$campaignId", fetch)
    // Guests browse campaigns too; only a signed-in user has a profile to read.
    val verified = if (LocalRepository.current.isLoggedIn()) resource("profile") { it.profile() }.state.value?.kycVerified == true else false
    Column(Modifier.fillMaxSize().background(Paper)) {
        // The generic title shows until the campaign loads.
        WireTop(model.state.value?.title ?: "کمپین", onBack)
        // The empty check is always false, so a loaded campaign always shows its body.
        ResourceBody(model.state, "کمپین پیدا نشد.", { false }) { c ->
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                c.imageUrl?.let { RemoteImage(it, c.title, Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(16.dp))) }
                SoftCard { CampaignRowContent(c) }
                // The message and error are the model's own, such as what a claim through act
                // leaves behind.
                model.state.message?.let { StatusChip(it) }
                model.state.error?.let { ErrorText(it) }
                // The verification button shows only for a KYC campaign, an unverified user and a
                // campaign not yet claimed.
                if (c.requiresKyc && !verified && c.status != "claimed") Ghost("احراز هویت", onContribute)
                // Enabled only for a completed campaign and not while a load or act is running;
                // the tap runs claimCampaignMessage with the repository and this campaign's id
                // through model.act.
                Primary("دریافت جایزه", enabled = c.status == "completed" && !model.state.loading) { model.act { claimCampaignMessage(it, c.id) } }
            }
        }
    }
}

/** The campaign's state for this user. */
@Composable
internal fun CampaignStatusPill(status: String) = when (status) {
    "completed" -> Pill("آماده دریافت", SuccessBg, SuccessInk)
    "claimed" -> Pill("دریافت شد", SuccessBg, SuccessInk)
    "active" -> Pill("در جریان", WarnBg, WarnInk)
    "ended" -> Pill("پایان‌یافته")
    else -> Pill("شروع نشده")
}

/** How far the user is toward the target: a bar and "n از m" (toman for a metric of amount). */
@Composable
internal fun CampaignProgress(campaign: Campaign) {
    // The amount metric is shown with formatToman; any other metric is truncated to a whole
    // number, so 2.7 shows as 2.
    val shown = { v: Double -> if (campaign.metric == "amount") formatToman(v) else faDigits(v.toLong().toString()) }
    // The ratio is clamped to 0..1, so progress 150 of target 100 fills the bar; a target of 0 or
    // less gives an empty bar instead of a division by zero.
    LinearProgressIndicator(
        progress = { if (campaign.target > 0) (campaign.progress / campaign.target).toFloat().coerceIn(0f, 1f) else 0f },
        modifier = Modifier.fillMaxWidth(),
    )
    // Both numbers go through the same formatter, so the two sides share one unit.
    Text("${shown(campaign.progress)} از ${shown(campaign.target)}", Modifier.padding(top = 6.dp), color = LocalPriterioColors.current.muted, fontSize = 13.sp)
}

/** A text page of the platform (support centre, FAQ, terms) by its key. */
@Composable
fun ContentScreen(contentKey: String, onBack: () -> Unit) {
    // Each content key gets its own fetch and its own model key.
    val fetch: suspend (PriterioRepository) -> PlatformContent = remember(contentKey) { { it.content(contentKey) } }
    val page = resource("content-$contentKey", fetch)
    Column(Modifier.fillMaxSize().background(Paper)) {
        // The title is blank until the page loads.
        WireTop(page.state.value?.title.orEmpty(), onBack)
        // A body that is only whitespace counts as empty and shows the empty message.
        ResourceBody(page.state, "این صفحه خالی است.", { it.body.isBlank() }) {
            Text(it.body, Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp), lineHeight = 26.sp)
        }
    }
}
