package com.priterio.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.priterio.app.data.PriterioRepository

/** The routed screens; starts at home when logged in, otherwise at login, leaving room for the tab bar when shown. */
@Composable
fun BoxScope.PriterioAppContent(
    nav: NavHostController,
    gate: GateViewModel,
    tabRoute: String?,
    repo: PriterioRepository,
) {
    // Start depends on gate.loggedIn at first composition, so a logged-in user never sees login
    // first. The 112.dp bottom padding applies only while tabRoute is non-null, keeping content
    // clear of the tab bar.
    NavHost(
        navController = nav,
        startDestination = if (gate.loggedIn) "home" else "login",
        modifier = Modifier.fillMaxSize().padding(bottom = if (tabRoute != null) 112.dp else 0.dp),
    ) {
        // popUpTo(0) pops the whole back stack before opening home, so Back from home cannot
        // return to login.
        composable("login") { LoginScreen(onIn = { nav.navigate("home") { popUpTo(0) } }) }
        // Finishing onboarding clears the stack the same way as login.
        guarded("onboarding") { OnboardingScreen { nav.navigate("home") { popUpTo(0) } } }
        guarded("kyc") { KycScreen(onBack = { nav.popBackStack() }) }
        composable("home") { HomeScreen(repo, onAuction = { nav.navigate("auction/$it") }, onDeal = { nav.navigate("deal/$it") }, onBusiness = { nav.navigate("business/$it") }, onCampaign = { nav.navigate("campaigns") }) }
        // Ids starting with "d_" are deals and open deal detail. Every other id is treated as an
        // auction, so a new id scheme must keep this prefix rule.
        guarded("mine") { MyOffersScreen { id -> if (id.startsWith("d_")) nav.navigate("deal/$id") else nav.navigate("auction/$id") } }
        guarded("saved") {
            // Only kind "auction" opens an auction. Any other kind, including an unknown one,
            // falls through to deal detail.
            SavedScreen(onOpen = { kind, id -> if (kind == "auction") nav.navigate("auction/$id") else nav.navigate("deal/$id") })
        }
        guarded("account") {
            AccountScreen(
                onOpen = { nav.navigate(it) },
                onBack = { nav.popBackStack() },
                onContent = { nav.navigate("content/support_center") },
            )
        }
        guarded("settings") { SettingsScreen(onBack = { nav.popBackStack() }) }
        // A missing path argument reaches the screen as an empty string, never null. The same
        // orEmpty pattern is used on every single-id route below.
        composable("content/{key}", arguments = listOf(navArgument("key") { type = NavType.StringType })) {
            ContentScreen(it.arguments?.getString("key").orEmpty(), onBack = { nav.popBackStack() })
        }
        guarded("receipt/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            ReceiptScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }, onMenu = { nav.navigate("tabs") }, onFavorites = { nav.navigate("saved") })
        }
        guarded("bank-accounts") { BankAccountsScreen(onBack = { nav.popBackStack() }) }
        guarded("referral") { ReferralScreen(onBack = { nav.popBackStack() }) }
        composable("campaigns") { CampaignsScreen(onOpen = { nav.navigate("campaign/$it") }, onBack = { nav.popBackStack() }) }
        composable("campaign/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            CampaignScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }) { nav.navigate("auction/$it") }
        }
        composable("business/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            BusinessScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() })
        }
        guarded("tickets") { TicketsScreen(onOpen = { nav.navigate("ticket/$it") }, onNew = { nav.navigate("ticket-new") }, onBack = { nav.popBackStack() }) }
        guarded("ticket-new") { SupportNewScreen(onDone = { nav.popBackStack() }, onBack = { nav.popBackStack() }) }
        // Unlike the other routes, orderId and auctionId are passed on as nullable. This lets
        // SupportNewScreen tell them apart from the plain "ticket-new" route, which supplies
        // neither.
        guarded("ticket-new/{orderId}/{auctionId}", arguments = listOf(navArgument("orderId") { type = NavType.StringType }, navArgument("auctionId") { type = NavType.StringType })) {
            SupportNewScreen(
                onDone = { nav.popBackStack() },
                onBack = { nav.popBackStack() },
                orderId = it.arguments?.getString("orderId"),
                auctionId = it.arguments?.getString("auctionId"),
            )
        }
        guarded("ticket/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            TicketDetailScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() })
        }
        guarded("complaints") { ComplaintsScreen(onOpen = { nav.navigate("complaint/$it") }, onBack = { nav.popBackStack() }) }
        guarded("complaint-new/{type}/{target}", arguments = listOf(navArgument("type") { type = NavType.StringType }, navArgument("target") { type = NavType.StringType })) {
            ComplaintNewScreen(
                type = it.arguments?.getString("type").orEmpty(),
                target = it.arguments?.getString("target").orEmpty(),
                onDone = { nav.popBackStack() },
                onBack = { nav.popBackStack() },
            )
        }
        guarded("complaint/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            ComplaintDetailScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() })
        }
        guarded("product-requests") { ProductRequestsScreen(onMenu = { nav.navigate("tabs") }, onFavorites = { nav.navigate("saved") }) }
        guarded("notices") { NoticesScreen(onBack = { nav.popBackStack() }) }
        composable("deals") { DealsScreen(onBack = { nav.popBackStack() }, onOpen = { nav.navigate("deal/$it") }) }
        composable("auction/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            // The callback gets an auction id and a delta. It opens the entry screen with delta as
            // a query parameter.
            AuctionScreen(repo, it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }) { a, d -> nav.navigate("entry/$a?delta=$d") }
        }
        guarded("entry/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            EntryScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }) { nav.navigate("bids/$it") }
        }
        guarded("bids/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            BidsScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() })
        }
        guarded("deal/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            // A deal reuses the same entry route as an auction, passing its own id.
            DealDetailScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }) { nav.navigate("entry/$it") }
        }
        guarded("wallet") { WalletScreen(onBack = { nav.popBackStack() }, onTx = { nav.navigate("transactions") }, onDeposit = { nav.navigate("deposit") }, onWithdraw = { nav.navigate("withdraw") }) }
        guarded("wallet/convert") { WalletConvertScreen(onBack = { nav.popBackStack() }) }
        guarded("deposit") { DepositScreen(onBack = { nav.popBackStack() }, onTx = { nav.navigate("transactions") }) }
        guarded("withdraw") { WithdrawScreen(onBack = { nav.popBackStack() }, onTx = { nav.navigate("transactions") }) }
        guarded("transactions") { TransactionsScreen(onBack = { nav.popBackStack() }) }
        // The trailing lambda receives the id used for checkout. onShop leaves the cart for the
        // tab route.
        guarded("cart") { CartScreen(onBack = { nav.popBackStack() }, onShop = { nav.navigate("tabs") }) { nav.navigate("checkout/$it") } }
        guarded("checkout/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            CheckoutScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }, onPay = { nav.navigate("payment/$it") }, onPick = { nav.navigate("address-pick") })
        }
        guarded("payment/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            PaymentScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }, onOrders = { nav.navigate("orders") })
        }
        guarded("addresses") { AddressesScreen(onBack = { nav.popBackStack() }, onNew = { nav.navigate("address/new") }, onEdit = { nav.navigate("address-edit/$it") }) }
        guarded("address-pick") { AddressPickScreen(onBack = { nav.popBackStack() }, onNew = { nav.navigate("address/new") }, onPick = { nav.popBackStack() }) }
        // After saving a new address, this returns to the picker and keeps it, dropping the form.
        // popBackStack(route, false) pops nothing if "address-pick" is not on the stack.
        guarded("address/new") { AddressEditScreen(null, onBack = { nav.popBackStack() }, onSaved = { nav.popBackStack("address-pick", inclusive = false) }) }
        guarded("address-edit/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            // AddressEditScreen serves both routes: null means a new address and a string id means
            // editing. Here a missing id arrives as "" rather than null.
            AddressEditScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }, onSaved = { nav.popBackStack() }, onDeleted = { nav.popBackStack() })
        }
        guarded("orders") { OrdersScreen(onOpen = { nav.navigate("order/$it") }) }
        guarded("order/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            // Uses the same "d_" prefix rule as MyOffersScreen to choose deal or auction.
            OrderDetailScreen(
                it.arguments?.getString("id").orEmpty(),
                onBack = { nav.popBackStack() },
                onMenu = { nav.navigate("tabs") },
                onOffers = { id -> if (id.startsWith("d_")) nav.navigate("deal/$id") else nav.navigate("auction/$id") },
                onTracking = { nav.navigate("tracking/$it") },
                onReceipt = { nav.navigate("receipt/$it") },
            )
        }
        guarded("tracking/{id}", arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            TrackingScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }, onMenu = { nav.navigate("tabs") }, onFavorites = { nav.navigate("saved") })
        }
    }
}
