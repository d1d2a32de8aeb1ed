/*
 * Renders a public business profile with a filterable grid of that business's auctions. Two
 * independent loads run through `resource`: the business record, keyed by id, and an auction page,
 * keyed by id and the selected status. The profile state decides whether the screen shows loading,
 * an error, or the grid. Inside the grid, a full-width header card and the status pills come
 * before the auction cells. Changing the pill rewrites `status`, which rebuilds the list fetcher
 * and its key, so a fresh page is requested for the new status.
 */
package com.priterio.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.saveable.rememberSaveable
import com.priterio.app.data.Auction
import com.priterio.app.data.AuctionPage
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.PublicBusiness
import com.priterio.designsystem.LocalPriterioColors

@Composable
fun BusinessProfileScreen(
    id: String,
    onBack: () -> Unit,
    onOpen: (Auction) -> Unit,
) {
    // `remember(id)` keeps the same fetch lambda across recompositions and builds a new one only
    // when `id` changes, so the value handed to `resource` stays stable for a given business.
    val businessFetch: suspend (PriterioRepository) -> PublicBusiness = remember(id) { { it.business(id) } }
    val business = resource("business-$id", businessFetch)

    // `rememberSaveable` keeps the selected status when the activity is recreated, and it starts
    // on "live". The strings used here must match the first values of the pairs passed to
    // `FilterPills`.
    var status by rememberSaveable { mutableStateOf("live") }
    // The fetcher is keyed on both `id` and `status`, and `openAuctions` receives an empty string,
    // null, the status and the business id as positional arguments.
    val listFetch: suspend (PriterioRepository) -> AuctionPage =
        remember(id, status) { { it.openAuctions("", null, status, id) } }
    // The resource key also embeds the status, so each id/status pair has its own key, for example
    // "business-auctions-42-upcoming".
    val listings = resource("business-auctions-$id-$status", listFetch)

    val profile = business.state.value
    val context = LocalContext.current
    // Blank city or province values are dropped before joining with an Arabic comma. A city "X"
    // with a blank province gives just "X", and both blank give an empty string, which hides the
    // location line.
    val location = profile?.let {
        listOfNotNull(it.city?.takeIf(String::isNotBlank), it.province?.takeIf(String::isNotBlank))
            .joinToString("، ")
    }.orEmpty()
    val websiteRaw = profile?.website?.trim().orEmpty()
    val site = websiteRaw.let { raw ->
        when {
            raw.isEmpty() -> null
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            else -> "https://$raw"
        }
    }
    // With no loaded page yet, the list is treated as empty, and that drives the placeholder cases
    // below.
    val rows = listings.state.value?.items ?: emptyList()
    val colors = LocalPriterioColors.current

    Column(Modifier.fillMaxSize().background(Paper)) {
        // A blank or missing brand name falls back to a fixed title.
        WireTop(profile?.brandName?.ifBlank { null } ?: "برگزارکننده", onBack)
        // The spinner shows only while loading with no profile yet, so a reload that already has
        // data keeps the content on screen.
        if (business.state.loading && profile == null) {
            LoadingBox()
        } else if (profile == null) {
            ErrorText(business.state.error ?: "برگزارکننده پیدا نشد", Modifier.padding(horizontal = 20.dp))
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // `GridItemSpan(2)` makes this item fill both columns of the two-column grid, and
                // the other full-width rows below use the same span.
                item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(2) }) {
                    SoftCard {
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            if (!profile.logo.isNullOrBlank()) {
                                RemoteImage(
                                    profile.logo,
                                    profile.brandName,
                                    Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)),
                                )
                            } else {
                                Box(Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFFF4EFE8)), contentAlignment = Alignment.Center) {
                                    // Without a logo, the tile shows the first character of the
                                    // brand name, or a fixed letter if the name is empty.
                                    Text(profile.brandName.take(1).ifBlank { "ب" }, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
                                }
                            }
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Text(profile.brandName, fontWeight = FontWeight.ExtraBold, fontSize = 20.sp)
                                if (location.isNotBlank()) Text(location, color = colors.muted, fontSize = 13.sp)
                                Text(
                                    faDigits("${profile.auctions.live} در جریان · ${profile.auctions.upcoming} آینده · ${profile.auctions.finished} پایان\u200cیافته"),
                                    color = colors.faint,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        if (profile.categories.isNotEmpty()) {
                            Row(
                                Modifier.padding(top = 12.dp).fillMaxWidth().horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                profile.categories.forEach { category -> Pill(category) }
                            }
                        }
                        profile.description?.takeIf { it.isNotBlank() }?.let { detail ->
                            Text(detail, Modifier.padding(top = 12.dp), color = colors.muted, fontSize = 14.sp, lineHeight = 22.sp)
                        }
                        // The link text shows the website as entered, but the click opens the
                        // normalized URL in `site`.
                        if (site != null) {
                            Text(
                                websiteRaw,
                                Modifier.padding(top = 10.dp).clickable {
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(site)))
                                },
                                color = MaterialTheme.colorScheme.primary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
                // Picking a pill sets `status`, which changes both the remembered fetcher and the
                // resource key, and that triggers a new list load.
                item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(2) }) {
                    FilterPills(
                        listOf("live" to "در جریان", "upcoming" to "آینده", "finished" to "پایان\u200cیافته"),
                        status,
                        Modifier.fillMaxWidth(),
                    ) { status = it }
                }
                // The spinner is hidden once rows exist, so the rows already loaded stay visible
                // while a refetch runs.
                if (listings.state.loading && rows.isEmpty()) {
                    item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(2) }) { LoadingBox() }
                }
                // An error message shows only when there are no rows to display.
                listings.state.error?.takeIf { rows.isEmpty() }?.let { message ->
                    item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(2) }) { ErrorText(message) }
                }
                // The empty message appears only when the list has finished loading, has no error
                // and has zero rows.
                if (!listings.state.loading && rows.isEmpty() && listings.state.error == null) {
                    item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(2) }) {
                        WireEmpty("هیچ مزایده‌ای در این دسته نیست.")
                    }
                }
                // Auction ids serve as item keys, so they must be unique within the page, as lazy
                // grids require.
                items(rows, key = { it.id }) { item ->
                    MiniAuction(item, onClick = { onOpen(item) }, onFavorite = { listings.toggleFavorite(item) })
                }
                // A trailing spacer across both columns leaves room below the last row.
                item(span = { androidx.compose.foundation.lazy.grid.GridItemSpan(2) }) {
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}
