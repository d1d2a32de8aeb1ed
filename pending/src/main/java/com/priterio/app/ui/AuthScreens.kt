package com.priterio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.priterio.app.data.Auction
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Wallet

const val OtpLength = 5

@Composable
fun <T : Any> resource(
    key: String,
    loader: suspend (PriterioRepository) -> T,
): ResourceViewModel<T> {
    val repository = LocalRepository.current
    // The factory runs only when no model exists yet for this key, so a later loader, even one for
    // another id, is not used by an existing model.
    val viewModel = viewModel<ResourceViewModel<T>>(key = key) {
        ResourceViewModel(repository, loader)
    }
    val refreshHost = LocalRefreshHost.current
    // Without a refresh host the model is never tracked. With one, it is tracked while this stays
    // composed, and untracked on dispose or when host or model changes.
    refreshHost?.let { host ->
        DisposableEffect(host, viewModel) {
            host.track(viewModel)
            onDispose {
                host.untrack(viewModel)
            }
        }
    }
    return viewModel
}

@Composable
fun walletResource(key: String): ResourceViewModel<Wallet> {
    val loader: suspend (PriterioRepository) -> Wallet = remember {
        { repository -> repository.wallet() }
    }
    // Refresh whenever the wallet revision differs from the one this model last saw.
    val viewModel = resource(key, loader)
    val revision = WalletRevision.value
    // The seen revision is kept on the model rather than in composition, so it lasts as long as
    // the model and a revision already handled is not fetched again.
    LaunchedEffect(viewModel, revision) {
        if (viewModel.seenWalletRevision != revision) {
            viewModel.seenWalletRevision = revision
            viewModel.refresh()
        }
    }
    return viewModel
}

@Composable
fun auctionResource(key: String, id: String): ResourceViewModel<Auction> {
    val loader: suspend (PriterioRepository) -> Auction = remember(id) {
        { repository -> repository.auction(id) }
    }
    // Refresh when this auction's revision changes after it was first recorded.
    val viewModel = resource(key, loader)
    val revision = AuctionRevision.of(id)
    LaunchedEffect(viewModel, revision) {
        val previous = viewModel.seenAuctionRevision
        // Recorded before the check, so a rerun with the same revision never refreshes again.
        viewModel.seenAuctionRevision = revision
        // The first observed revision only gets recorded; later changes trigger a refresh.
        if (previous != null && previous != revision) {
            viewModel.refresh()
        }
    }
    return viewModel
}
