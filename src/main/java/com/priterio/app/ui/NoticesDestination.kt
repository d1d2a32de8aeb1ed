package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.priterio.app.data.UserNotice
import kotlin.text.isNullOrBlank

// Notice centre (a tap goes to the related screen). If there is an auctionId, it goes to that auction.
internal class NoticesDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(entry: NavBackStackEntry) {
        NoticesScreen(
            onOpen = { n: UserNotice ->
                val aid = n.auctionId
                when {
                    // A non-blank auction id wins over kind. A null, empty or whitespace-only id
                    // falls through to the kind mapping below.
                    !aid.isNullOrBlank() -> nav.navigate("auction/$aid")
                    else -> {
                        // Map the notice kind to a route; if nothing matches, go nowhere.
                        noticeTarget(n.kind)?.let { route ->
                            when (route) {
            // Every target is pushed above the notices screen, so back from it returns to the
            // notice list.
            NoticeTarget.ProductRequests -> nav.navigate("product-requests")
            NoticeTarget.Complaints -> nav.navigate("complaints")
            NoticeTarget.Wallet -> nav.navigate("wallet")
            NoticeTarget.BankAccounts -> nav.navigate("bank-accounts")
            NoticeTarget.Campaigns -> nav.navigate("campaigns")
            NoticeTarget.Transactions -> nav.navigate("transactions")
            NoticeTarget.Orders -> nav.navigate("orders")
            NoticeTarget.Tickets -> nav.navigate("tickets")
        }
                        }
                    }
                }
            },
            onBack = { nav.popBackStack() },
        )
    }
}
