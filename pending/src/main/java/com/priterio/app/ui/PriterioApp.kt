package com.priterio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument

import com.priterio.app.data.AppContainer
import com.priterio.app.data.DeepLink
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Profile
import com.priterio.app.data.SessionExpiry
import com.priterio.designsystem.component.MzBottomBarItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Saved-state key for the address picked from an auction screen. It is stored as a String and read
 * back with toLongOrNull, so a non-numeric value reads as no selection.
 */
private const val SelectedAddressKey = "selectedAddressId"

/**
 * The first value of each item is its route. It must match a registered destination and the tab
 * list in the tabRoute check, or the bar hides on that tab.
 */
private val tabs = listOf(
    MzBottomBarItem("home", "\u062e\u0627\u0646\u0647", "home"),
    MzBottomBarItem("deals", "\u0641\u0631\u0648\u0634\u06af\u0627\u0647", "store"),
    MzBottomBarItem("mine", "\u0645\u0632\u0627\u06cc\u062f\u0647\u200c\u0647\u0627\u06cc \u0645\u0646", "gavel"),
    MzBottomBarItem("saved", "\u0646\u0634\u0627\u0646\u200c\u0634\u062f\u0647\u200c\u0647\u0627", "bookmark"),
    MzBottomBarItem("account", "\u062d\u0633\u0627\u0628 \u0645\u0646", "user"),
)

@Composable
fun PriterioApp(
    container: AppContainer,
    link: DeepLink?,
    onDeepLinkHandled: () -> Unit,
) {
    // The navigation graph and all the effects below are only built once the gate is ready. Until
    // then only the loading box is shown.
    val gate: GateViewModel = viewModel { GateViewModel(container) }
    val repository = container.repository
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopStart,
    ) {
        when {
            !gate.ready -> LoadingBox()
            else -> {
                // This is remembered inside the ready branch, so if the gate stops being ready,
                // the controller and its back stack are dropped.
                val navController = rememberNavController()
                // This is the destination's route pattern, such as "auction/{id}", not the filled
                // route "auction/5".
                val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
                // The bottom bar shows only on the five tab routes. Any other route yields null
                // and hides it.
                val tabRoute = when (currentRoute) {
                    "home", "deals", "mine", "saved", "account" -> currentRoute
                    else -> null
                }

                // Keyed on the controller, so collection restarts only when a new controller is
                // created.
                LaunchedEffect(navController) {
                    LoginRedirect.requests.collect {
                        // Pops back to home and keeps it, so leaving login returns to home.
                        // launchSingleTop stops repeated requests from stacking several login
                        // screens.
                        navController.navigate("login") {
                            popUpTo("home") {
                                inclusive = false
                            }
                            launchSingleTop = true
                        }
                    }
                }

                LaunchedEffect(navController) {
                    SessionExpiry.requests.collect {
                        // Popping up to the graph id inclusively empties the back stack, so
                        // nothing from the expired session stays behind the login screen.
                        navController.navigate("login?notice=${AuthNotice.SessionExpired.code}") {
                            popUpTo(navController.graph.id) {
                                inclusive = true
                            }
                            launchSingleTop = true
                        }
                    }
                }

                // Invites are kept for signed-out users; auction links open their auction.
                LaunchedEffect(link) {
                    // A null link returns without calling onDeepLinkHandled. Because the effect is
                    // keyed on link, each new link runs it again.
                    when (val current = link ?: return@LaunchedEffect) {
                        is DeepLink.Invite -> {
                            // The invite is stored only for a signed-out user. For a signed-in
                            // user it is dropped, but it is still marked handled.
                            if (!repository.isLoggedIn()) repository.savePendingInvite(current.code)
                            onDeepLinkHandled()
                        }
                        is DeepLink.Auction -> {
                            // Cancellation is rethrown, so a link whose effect is cancelled is not
                            // marked handled. Any other lookup failure consumes the link without
                            // navigating.
                            val opened = try {
                                repository.auctionByNumber(current.number)
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (e: Exception) {
                                onDeepLinkHandled()
                                return@LaunchedEffect
                            }
                            // Whether or not navigation succeeds, the link is marked handled below
                            // and is not retried.
                            try {
                                navController.navigate("auction/${opened.id}")
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (e: Exception) {
                            }
                            onDeepLinkHandled()
                        }
                    }
                }

                // The home tour is offered to signed-in users until it has been completed.
                var tourPending by remember { mutableStateOf(false) }
                // The route pattern is compared, so "home" matches only the home tab itself.
                val onHome = currentRoute == "home"
                // This reruns each time the user arrives on or leaves home. It only ever sets the
                // flag to true; onDone is the only place that clears it.
                LaunchedEffect(onHome) {
                    if (onHome && repository.isLoggedIn() && !repository.tourDone()) tourPending = true
                }
                val scope = rememberCoroutineScope()
                val refreshHost = remember { RefreshHostState() }
                CompositionLocalProvider(LocalRefreshHost provides refreshHost) {
                // active also requires being on home, so leaving home hides the tour without
                // clearing tourPending, and returning shows it again. If markTourDone fails, the
                // failure is swallowed and tourDone stays false, so the next arrival on home
                // offers the tour again.
                TourHost(
                    tourState = homeTour,
                    active = tourPending && currentRoute == "home",
                    onDone = {
                        tourPending = false
                        scope.launch { runCatching { repository.markTourDone() } }
                    },
                ) {
                    // Screens post through LocalSnackbarHost. Visuals that are not
                    // MzSnackbarVisuals render as non-error.
                    val snackbars = remember { SnackbarHostState() }
                    CompositionLocalProvider(LocalSnackbarHost provides snackbars) {
                    MzBottomSheetHost(PriterioModals) {
                    Scaffold(
                        snackbarHost = {
                            SnackbarHost(snackbars) { data ->
                                MzSnackbar(
                                    text = data.visuals.message,
                                    error = (data.visuals as? MzSnackbarVisuals)?.error ?: false,
                                )
                            }
                        },
                        bottomBar = {
                            if (tabRoute != null) {
                                // Selecting a tab pops back to home, keeping it, so the stack
                                // holds home plus at most the chosen tab. launchSingleTop prevents
                                // a duplicate when the current tab is selected again.
                                MzBottomBar(
                                    items = tabs,
                                    current = tabRoute,
                                    onSelected = { route ->
                                        navController.navigate(route) {
                                            popUpTo("home") {
                                                inclusive = false
                                            }
                                            launchSingleTop = true
                                        }
                                    },
                                    guestMode = false,
                                )
                            }
                        },
                    ) { padding ->
                        NavHost(
                            navController = navController,
                            startDestination = "home",
                            modifier = Modifier.padding(padding),
                        ) {
                            fun openAuthed(route: String) {
                                if (repository.isLoggedIn()) navController.navigate(route) else navController.navigate("login")
                            }

                            // Clears every entry above home and reuses the existing home entry
                            // instead of pushing a new one.
                            fun openHome() {
                                navController.navigate("home") {
                                    popUpTo("home")
                                    launchSingleTop = true
                                }
                            }
                            // Guarded routes are always registered. When signed out they render
                            // LoginRequired in place of the screen, and the route stays on the
                            // stack.
                            fun NavGraphBuilder.guarded(
                                route: String,
                                args: List<NamedNavArgument> = emptyList(),
                                content: @Composable (NavBackStackEntry) -> Unit,
                            ) {
                                composable(route, args) { entry ->
                                    if (repository.isLoggedIn()) content(entry) else LoginRequired(
                                        onClose = { navController.navigate("login") },
                                        onTabSelected = { openHome() },
                                    )
                                }
                            }

                            composable("splash") {
                                SplashScreen(onFinished = {
                                    navController.navigate(if (repository.isLoggedIn()) "home" else "login") {
                                        launchSingleTop = true
                                    }
                                })
                            }
                            // notice defaults to an empty string, so a plain "login" navigation
                            // matches this route. AuthNotice.fromCode receives that empty value,
                            // or null if arguments are missing.
                            composable(
                                "login?notice={notice}",
                                arguments = listOf(
                                    navArgument("notice") {
                                        type = NavType.StringType
                                        defaultValue = ""
                                    },
                                ),
                            ) { entry ->
                                LoginScreen(
                                    onContinue = {
                                        val destination = afterLogin(it)
                                        navController.navigate(destination) {
                                            // The pop uses the route pattern, which removes the
                                            // login entry whatever notice it carried, so back does
                                            // not return to login after signing in.
                                            popUpTo("login?notice={notice}") { inclusive = true }
                                        }
                                    },
                                    onBack = { navController.popBackStack() },
                                    guestMode = !repository.isLoggedIn(),
                                    notice = AuthNotice.fromCode(entry.arguments?.getString("notice")),
                                )
                            }
                            composable("home") {
                                HomeScreen(onOpenVividList = { navController.navigate("viewall") })
                            }
                            composable("deals") {
                                FavoritesScreen(
                                    onOpenAuction = { navController.navigate("auction/$it") },
                                    onOpenPrediction = { navController.navigate("prediction/$it") },
                                )
                            }
                            guarded("mine") {
                                MyAuctionsScreen(onOpenAuction = { navController.navigate("auction/$it") })
                            }
                            guarded("saved") {
                                SavedSearchesScreen(onOpenAuction = { navController.navigate("auction/$it") })
                            }
                            guarded("account") {
                                AccountScreen(
                                    onOpenAddresses = { navController.navigate("addresses") },
                                    onOpenOnboarding = { navController.navigate("onboarding") },
                                    onOpenWallet = { navController.navigate("wallet") },
                                    onOpenNotifications = { navController.navigate("notifications") },
                                    onOpenSavedSearches = { navController.navigate("saved") },
                                    onOpenQuestions = { navController.navigate("questions") },
                                    onOpenLogin = { navController.navigate("login") },
                                    onOpenHome = { openHome() },
                                )
                            }
                            composable("notifications") {
                                NotificationsScreen(onBack = { navController.popBackStack() })
                            }
                            composable("questions") {
                                BidderQuestionsScreen(
                                    onBack = { navController.popBackStack() },
                                    onOpenAuction = { navController.navigate("auction/$it") },
                                )
                            }
                            composable("viewall") {
                                ViewAllScreen(
                                    onBack = { navController.popBackStack() },
                                    onOpenAuction = { navController.navigate("auction/$it") },
                                )
                            }
                            composable("search") {
                                SearchScreen(onOpenAuction = { navController.navigate("auction/$it") })
                            }
                            composable("leaderboard") {
                                LeaderboardScreen()
                            }
                            // id is typed as Long, so a route with a non-numeric id does not match
                            // this destination.
                            composable("prediction/{id}", listOf(navArgument("id") {
                                type = NavType.LongType
                            })) {
                                PredictionScreen(
                                    onBack = { navController.popBackStack() },
                                    onOpenAuction = { navController.navigate("auction/$it") },
                                )
                            }
                            guarded("compare") {
                                CompareScreen(onOpenAuction = { navController.navigate("auction/$it") })
                            }
                            composable("sold") {
                                SoldScreen(
                                    onBack = { navController.popBackStack() },
                                    onOpenShop = {
                                        navController.navigate("shop/$it")
                                    },
                                )
                            }
                            composable("onboarding") {
                                OnboardingScreen(
                                    onFinished = {
                                        navController.navigate("home") {
                                            // Pops back to account if it is on the stack. When
                                            // onboarding was reached straight from login, account
                                            // is absent and nothing is popped.
                                            popUpTo("account") { inclusive = false }
                                        }
                                    },
                                )
                            }
                            guarded("addresses") {
                                AddressesScreen(onBack = { navController.popBackStack() })
                            }
                            guarded("wallet") {
                                WalletRoute(
                                    navController = navController,
                                    balanceVisible = true,
                                )
                            }
                            guarded("deposit") {
                                DepositScreen(
                                    onBack = { navController.popBackStack() },
                                    onDone = { navController.popBackStack("wallet", inclusive = false) },
                                )
                            }
                            guarded("withdraw") {
                                WithdrawScreen(onBack = { navController.popBackStack() })
                            }
                            guarded("bank-accounts") {
                                BankAccountsScreen(onBack = { navController.popBackStack() })
                            }
                            guarded("transactions") {
                                TransactionsScreen(
                                    balanceVisible = true,
                                    onBack = { navController.popBackStack() },
                                    onOpenReceipt = { id ->
                                        navController.navigate("receipt/$id")
                                    },
                                )
                            }
                            guarded("wallet?focus={focus}", listOf(navArgument("focus") { defaultValue = "" })) { entry ->
                                WalletRoute(
                                    navController = navController,
                                    balanceVisible = true,
                                )
                            }
                            guarded(
                                "receipt/{id}",
                                listOf(navArgument("id") { type = NavType.LongType }),
                            ) { entry ->
                                ReceiptScreen(
                                    id = entry.arguments!!.getLong("id"),
                                    onBack = { navController.popBackStack() },
                                )
                            }
                            composable(
                                "shop/{id}",
                                listOf(navArgument("id") { type = NavType.LongType }),
                            ) { entry ->
                                ShopScreen(
                                    id = entry.arguments!!.getLong("id"),
                                    onBack = { navController.popBackStack() },
                                    onOpenAuction = {
                                        navController.navigate("auction/$it")
                                    },
                                )
                            }
                            // The selection is read from the entry on top of the stack, which is
                            // this auction again after returning from the address picker.
                            composable(
                                "auction/{id}",
                                listOf(navArgument("id") { type = NavType.LongType }),
                            ) { entry ->
                                val state = navController.currentBackStackEntry
                                    ?.savedStateHandle
                                    ?.get<String>(SelectedAddressKey)
                                    ?.toLongOrNull()
                                // Once a selection is seen, the key is removed so a later return
                                // to this screen does not reuse the same address.
                                LaunchedEffect(state) {
                                    state?.let {
                                        navController.currentBackStackEntry
                                            ?.savedStateHandle
                                            ?.remove<String>(SelectedAddressKey)
                                    }
                                }
                                AuctionDetailScreen(
                                    auctionId = entry.arguments!!.getLong("id"),
                                    onBack = { navController.popBackStack() },
                                    onOpenLogin = {
                                        navController.navigate("login")
                                    },
                                    deliveryAddressId = state,
                                    onSelectAddress = {
                                        navController.currentBackStackEntry
                                            ?.savedStateHandle
                                            ?.set(SelectedAddressKey, it.toString())
                                        navController.navigate("addresses") {
                                            // launchSingleTop avoids pushing a second address list
                                            // if one is already on top.
                                            launchSingleTop = true
                                        }
                                    },
                                    onOpenAuction = {
                                        navController.navigate("auction/$it") {
                                            launchSingleTop = true
                                        }
                                    },
                                )
                            }
                        }
                    }
                    } } // sheets · snackbar
                }
                }
            }
        }
    }
}

/**
 * Only step 0 sends the user to onboarding. Any other value, including a negative one, goes to
 * home.
 */
private fun afterLogin(profile: Profile): String =
    if (profile.onboardingStep == 0) "onboarding" else "home"

/**
 * Shared by the "wallet" and "wallet?focus" routes so both wire the same wallet actions.
 */
@Composable
private fun WalletRoute(
    navController: NavHostController,
    balanceVisible: Boolean,
) {
    WalletScreen(
        balanceVisible = balanceVisible,
        onBack = { navController.popBackStack() },
        onDeposit = { navController.navigate("deposit") },
        onWithdraw = { navController.navigate("withdraw") },
        onTransactions = { navController.navigate("transactions") },
        onOpenReceipt = { id -> navController.navigate("receipt/$id") },
        onOpenBankAccounts = { navController.navigate("bank-accounts") },
    )
}
