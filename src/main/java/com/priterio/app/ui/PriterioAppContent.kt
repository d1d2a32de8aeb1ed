/*
 * Builds the app's navigation graph inside a box, with one route per screen. Most routes go
 * through a local guard that shows a login prompt instead of the screen when the repository
 * reports no session. Destinations are either route objects built from the controller and then
 * invoked with the back-stack entry, or screens wired directly with lambdas that push routes or
 * pop back. Route arguments are declared as strings and read from the entry's arguments. Two
 * helpers outside the graph send the user home without stacking duplicate home entries, or to a
 * route only after a session check.
 */
package com.priterio.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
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
    // The start route follows the gate's flag, while each guarded route asks the repository again
    // when it composes, so the two checks come from different sources.
    NavHost(
        navController = nav,
        startDestination = if (gate.loggedIn) "home" else "login",
        modifier = Modifier.fillMaxSize().padding(bottom = if (tabRoute != null) 112.dp else 0.dp),
    ) {
        // A local extension, so it closes over nav and repo. It registers the route like
        // composable, but decides on each composition whether to show the content or a
        // LoginRequired prompt, whose buttons push login or return home.
        fun NavGraphBuilder.guarded(
            route: String,
            arguments: List<NamedNavArgument> = emptyList(),
            content: @Composable (NavBackStackEntry) -> Unit,
        ) {
            composable(route, arguments) { entry ->
                if (repo.isLoggedIn()) content(entry) else LoginRequired(
                    onLogin = { nav.navigate("login") },
                    onBrowse = { nav.openHome() },
                )
            }
        }

        // Unguarded routes like this one stay reachable without a session; login, home, content,
        // campaigns and deals pass this composable scope along with the entry.
        composable(Routes.Login) { LoginDestination(nav)(this, it) }
        guarded(Routes.Onboarding) { OnboardingRoute(nav)(it) }
        guarded(Routes.Kyc) { KycDestination(nav)(it) }
        composable(Routes.Home) { HomeComposable(nav, repo)(this, it) }
        guarded(Routes.Account) { AccountDestination(nav)(it) }
        guarded(Routes.Settings) { SettingsDestination(nav)(it) }
        guarded(Routes.Referral) { ReferralDestination(nav)(it) }
        guarded(Routes.Mine) { MineRoute(nav)(it) }
        guarded(Routes.Saved) {
            // Any kind other than "auction" is treated as a deal: kind "auction" with id 7 opens
            // auction/7, and kind "deal" or anything else with id 7 opens deal/7.
            SavedScreen(onOpen = { kind, id -> if (kind == "auction") nav.navigate("auction/$id") else nav.navigate("deal/$id") })
        }
        composable(Routes.Content, arguments = listOf(navArgument("key") { type = NavType.StringType })) { ContentDestination(nav)(this, it) }
        composable(Routes.Campaigns) { CampaignsDestination(nav)(this, it) }
        // Inside with, invoke resolves on the route object, while the composable's own scope stays
        // in reach as an implicit receiver.
        composable(Routes.Campaign, arguments = listOf(navArgument("id") { type = NavType.StringType })) { with(CampaignRoute(nav)) { invoke(it) } }
        composable(Routes.Business, arguments = listOf(navArgument("id") { type = NavType.StringType })) { with(BusinessProfileRoute(nav)) { invoke(it) } }
        guarded(Routes.Notices) { NoticesDestination(nav)(it) }
        guarded(Routes.Receipt, arguments = listOf(navArgument("id") { type = NavType.StringType })) { ReceiptDestination(nav)(it) }
        guarded(Routes.BankAccounts) { BankAccountsDestination(nav)(it) }
        // Every wallet action pushes a new entry, so back from any of them returns here; the
        // receipt lambda puts the receipt id into the receipt/ path.
        guarded(Routes.Wallet) {
            WalletScreen(
                onBack = { nav.popBackStack() },
                onTx = { nav.navigate("transactions") },
                onDeposit = { nav.navigate("deposit") },
                onWithdraw = { nav.navigate("withdraw") },
                onBankAccounts = { nav.navigate("bank-accounts") },
                onConvert = { nav.navigate("wallet/convert") },
                onReceipt = { nav.navigate("receipt/$it") },
            )
        }
        guarded(Routes.WalletConvert) { WalletConvertScreen(onBack = { nav.popBackStack() }) }
        // Deposit and withdraw both lead on to the transactions list rather than back to the
        // wallet.
        guarded(Routes.Deposit) { DepositScreen(onBack = { nav.popBackStack() }, onTx = { nav.navigate("transactions") }) }
        guarded(Routes.Withdraw) { WithdrawScreen(onBack = { nav.popBackStack() }, onTx = { nav.navigate("transactions") }) }
        guarded(Routes.Transactions) { TransactionsScreen(onBack = { nav.popBackStack() }, onReceipt = { nav.navigate("receipt/$it") }) }
        guarded(Routes.Tickets) { TicketsRoute(nav)(it) }
        guarded(Routes.TicketNew) { NewTicketRoute(nav)(it) }
        // Both orderId and auctionId are declared string arguments with no default, so a
        // navigation must supply each one to match this route.
        guarded(Routes.TicketForOrder, arguments = listOf(navArgument("orderId") { type = NavType.StringType }, navArgument("auctionId") { type = NavType.StringType })) {
            NewTicketWithContextRoute(nav)(it)
        }
        guarded(Routes.Ticket, arguments = listOf(navArgument("id") { type = NavType.StringType })) { TicketRoute(nav)(it) }
        guarded(Routes.Complaints) { ComplaintsDestination(nav)(it) }
        guarded(Routes.ComplaintNew, arguments = listOf(navArgument("type") { type = NavType.StringType }, navArgument("target") { type = NavType.StringType })) {
            NewComplaintDestination(nav)(it)
        }
        guarded(Routes.Complaint, arguments = listOf(navArgument("id") { type = NavType.StringType })) { ComplaintDestination(nav)(it) }
        guarded(Routes.ProductRequests) { ProductRequestsDestination(nav)(it) }
        guarded(Routes.Addresses) { AddressesRoute(nav)(it) }
        guarded(Routes.AddressPick) { AddressPickRoute(nav)(it) }
        guarded(Routes.AddressNew) { NewAddressFormRoute(nav)(it) }
        guarded(Routes.AddressEdit, arguments = listOf(navArgument("id") { type = NavType.StringType })) { AddressFormRoute(nav)(it) }
        composable(Routes.Deals) { DealsDestination(nav)(this, it) }
        composable(Routes.Auction, arguments = listOf(navArgument("id") { type = NavType.StringType })) { AuctionComposable(nav, repo)(this, it) }
        guarded(Routes.Entry, arguments = listOf(navArgument("id") { type = NavType.StringType })) { EntryFeeComposable(nav)(it) }
        guarded(Routes.Bids, arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            // A missing id becomes an empty string rather than null, so BidsScreen always receives
            // a String.
            BidsScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() })
        }
        guarded(Routes.DealForm, arguments = listOf(navArgument("id") { type = NavType.StringType })) {
            // A deal goes on from its reservation to checkout with its own id.
            DealDetailScreen(it.arguments?.getString("id").orEmpty(), onBack = { nav.popBackStack() }) { nav.navigate("checkout/$it") }
        }
        // The trailing lambda receives the id used for checkout. onShop leaves the cart for the
        // shop tab.
        guarded(Routes.Cart) { CartScreen(onBack = { nav.popBackStack() }, onShop = { nav.navigate(Routes.Deals) }) { nav.navigate("checkout/$it") } }
        // Checkout is reached from both the deal detail and the cart, each passing the id it hands
        // back.
        guarded(Routes.Checkout, arguments = listOf(navArgument("id") { type = NavType.StringType })) { CheckoutRoute(nav)(it) }
        guarded(Routes.Payment, arguments = listOf(navArgument("id") { type = NavType.StringType })) { PaymentRoute(nav)(it) }
        guarded(Routes.Orders) { OrdersRoute(nav)(it) }
        guarded(Routes.Order, arguments = listOf(navArgument("id") { type = NavType.StringType })) { OrderRoute(nav)(it) }
        guarded(Routes.Tracking, arguments = listOf(navArgument("id") { type = NavType.StringType })) { TrackingRoute(nav)(it) }
    }
}

internal fun NavHostController.openHome() {
    // popUpTo("home") keeps an existing home entry and drops everything above it, and
    // launchSingleTop stops a second home copy from being placed on top, so repeated calls leave a
    // single home at the top.
    navigate("home") {
        popUpTo("home")
        launchSingleTop = true
    }
}

/** Opens [route] when signed in; otherwise login. */
internal fun openAuthed(nav: NavHostController, repo: PriterioRepository, route: String) {
    // The session is checked at call time only; without one, login is pushed on top of the current
    // screen in place of the route, so back returns to the caller.
    if (repo.isLoggedIn()) nav.navigate(route) else nav.navigate("login")
}
