/*
 * Hosts the app's root screen: a gate model decides whether to show a loading box or the
 * navigation host, bottom tab bar and pull-to-refresh wrapper. Once the gate is ready, effects
 * keyed on the nav controller listen for login and session-expiry requests, and an effect keyed on
 * the incoming deep link routes it. The current back-stack route drives the tab bar's visibility
 * and selection and whether the home tour is offered. Screens register their models with a shared
 * refresh host, which the pull gesture reloads.
 */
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
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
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
import com.priterio.designsystem.component.MzBottomBar
import com.priterio.designsystem.component.MzBottomBarItem

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

private const val SelectedAddressKey = "selectedAddressId"

/**
 * Each item's first value is also its route and must match the routes recognised as tabs in
 * PriterioApp; the last value names the icon.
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
    // The factory lambda runs only when no model exists yet for this owner, so the gate and its
    // ready flag survive recomposition.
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
                val navController = rememberNavController()
                val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
                // Only the five tab routes show the bottom bar; a route such as "auction/12" maps
                // to null and hides it.
                val tabRoute = when (currentRoute) {
                    "home", "deals", "mine", "saved", "account" -> currentRoute
                    else -> null
                }

                // Keyed on the controller, so collection restarts only when a new controller is
                // created. A login request opens login unless it is already showing; an expired
                // session empties the back stack first, so nothing of it stays behind login.
                LaunchedEffect(navController) {
                    LoginRedirect.requests.collect(LoginRedirectNavigation(navController))
                }

                LaunchedEffect(navController) {
                    SessionExpiry.requests.collect(LoginRedirectClearing(navController))
                }

                // Invites are kept for signed-out users; auction links open their auction.
                LaunchedEffect(link) {
                    // A null link does nothing, and because the effect is keyed on the link, a new
                    // link cancels an unfinished lookup for the previous one.
                    when (val current = link ?: return@LaunchedEffect) {
                        is DeepLink.Invite -> {
                            // Signed-in users do not store the code, but the link is still
                            // reported handled.
                            if (!repository.isLoggedIn()) repository.savePendingInvite(current.code)
                            onDeepLinkHandled()
                        }
                        is DeepLink.Auction -> {
                            // The link carries a number, which is looked up to get the id the
                            // auction route needs. A failed lookup reports the link handled and
                            // navigates nowhere, while cancellation is rethrown so the effect can
                            // stop.
                            val opened = try {
                                repository.auctionByNumber(current.number)
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (e: Exception) {
                                onDeepLinkHandled()
                                return@LaunchedEffect
                            }
                            try {
                                navController.navigate("auction/${opened.id}")
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (e: Exception) {
                            }
                            // Reached after any navigation attempt that was not cancelled, so each
                            // auction link is reported handled once.
                            onDeepLinkHandled()
                        }
                    }
                }

                // The home tour is offered to signed-in users until it has been completed.
                var tourPending by remember { mutableStateOf(false) }
                val onHome = currentRoute == "home"
                // Runs each time the app enters or leaves home. It only ever sets the flag; only
                // the tour's finish clears it.
                LaunchedEffect(onHome) {
                    if (onHome && repository.isLoggedIn() && !repository.tourDone()) tourPending = true
                }
                val scope = rememberCoroutineScope()
                // Provided below so each screen can register the models it composes; the pull
                // gesture then reloads all of them.
                val refreshHost = remember { RefreshHostState() }
                // Separates a user's pull from loading started elsewhere. The indicator shows only
                // when both are true, so a background load alone never shows it.
                var pulled by remember { mutableStateOf(false) }
                CompositionLocalProvider(LocalRefreshHost provides refreshHost) {
                TourHost(
                    steps = homeTour,
                    active = tourPending && currentRoute == "home",
                    onFinish = {
                        tourPending = false
                        scope.launch { runCatching { runTourDone(repository) } }
                    },
                ) {
                    Box(Modifier.fillMaxSize()) {
                        // Pulling down past the top of a screen's scroll reloads every model it
                        // composed; the indicator stays until none of them is loading.
                        val loading by remember { derivedStateOf { refreshHost.models.any { it.state.loading } } }
                        // Once loading drops to false, the pull is forgotten. For example, after a
                        // pull the reload runs with loading true, and when it ends the indicator
                        // hides and pulled resets.
                        LaunchedEffect(loading, pulled) { if (!loading) pulled = false }
                        PullToRefreshBox(
                            isRefreshing = pulled && loading,
                            onRefresh = { pulled = true; refreshHost.reload() },
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            PriterioAppContent(navController, gate, tabRoute, repository)
                        }
                        if (tabRoute != null) {
                            MzBottomBar(
                                items = tabs,
                                selectedId = tabRoute,
                                modifier = Modifier.align(Alignment.BottomCenter).tourTarget("tabs", LocalTour.current),
                                onSelect = { route ->
                                    navController.navigate(route) {
                                        // Keeps home at the bottom and removes whatever was
                                        // stacked above it. Going from saved to deals leaves the
                                        // stack as home, deals, and tapping home again returns to
                                        // home alone.
                                        popUpTo("home") {
                                            inclusive = false
                                        }
                                        // Tapping the tab already showing does not stack a second
                                        // copy of it.
                                        launchSingleTop = true
                                    }
                                },
                            )
                        }
                    }
                }
                }
            }
        }
    }
}

/**
 * A profile whose onboardingStep is 0 goes to "onboarding"; any other value, such as 2, goes
 * straight to "home".
 */
internal fun afterLogin(profile: Profile): String =
    if (profile.onboardingStep == 0) "onboarding" else "home"
