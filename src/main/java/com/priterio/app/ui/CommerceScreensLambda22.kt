package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.Auction
import com.priterio.app.data.PromoQuote

/**
 * Captures dialog state and callbacks so a no-argument callback can call commerceScreensLambda22;
 * every invocation passes the same captured objects.
 */
class CommerceScreensLambda22(
    val `p$model`: ResourceViewModel<Auction>,
    val `p$dialogVisible`: MutableState<Boolean>,
    val `p$enabled`: Boolean,
    val `p$id`: String,
    val `p$auction`: Auction,
    val `p$onConfirm`: () -> Unit,
    val `p$onCancel`: () -> Unit,
    val `p$errorMessage`: MutableState<PromoQuote?>,
    val `p$onSuccess`: (String) -> Unit,
    val `p$onError`: (String) -> Unit,
) : () -> Unit {
    override fun invoke() = commerceScreensLambda22(`p$model`,`p$dialogVisible`,`p$enabled`,`p$id`,`p$auction`,`p$onConfirm`,`p$onCancel`,`p$errorMessage`,`p$onSuccess`,`p$onError`)
}
