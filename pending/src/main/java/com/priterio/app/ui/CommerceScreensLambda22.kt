package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.Auction

/**
 * Captures dialog state and callbacks so a no-argument callback can call commerceScreensLambda22;
 * every invocation passes the same captured objects.
 */
class CommerceScreensLambda22(
    val `p$model`: ResourceViewModel,
    val `p$dialogVisible`: MutableState<*>,
    val `p$enabled`: Boolean,
    val `p$id`: String,
    val `p$auction`: Auction,
    val `p$onConfirm`: Function0<*>,
    val `p$onCancel`: Function0<*>,
    val `p$errorMessage`: MutableState<*>,
    val `p$onSuccess`: Function1<*, *>,
    val `p$onError`: Function1<*, *>,
) : Function0<Any?> {
    override fun invoke(): Any? = commerceScreensLambda22(`p$model`,`p$dialogVisible`,`p$enabled`,`p$id`,`p$auction`,`p$onConfirm`,`p$onCancel`,`p$errorMessage`,`p$onSuccess`,`p$onError`)
}
