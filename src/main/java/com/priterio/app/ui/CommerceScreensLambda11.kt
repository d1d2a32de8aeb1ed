package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.Auction
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Wallet
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the values a no-argument callback needs and passes them, in declaration order, to
 * commerceScreensLambda11 each time it is invoked.
 */
class CommerceScreensLambda11(
    val `p$scope`: CoroutineScope,
    val `p$isLoading`: MutableState<Boolean>,
    val `p$errorMessage`: MutableState<String?>,
    val `p$model`: ResourceViewModel<Wallet>,
    val `p$repository`: PriterioRepository,
    val `p$id`: String,
    val `p$auction`: Auction,
    val `p$onSuccess`: (String) -> Unit,
    val `p$onFailure`: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = commerceScreensLambda11(`p$scope`,`p$isLoading`,`p$errorMessage`,`p$model`,`p$repository`,`p$id`,`p$auction`,`p$onSuccess`,`p$onFailure`)
}
