package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.RevealedDigital
import kotlinx.coroutines.CoroutineScope

class CommerceScreensLambda18(
    val `p$scope`: CoroutineScope,
    val `p$isLoading`: MutableState<Boolean>,
    val `p$errorMessage`: MutableState<String?>,
    val `p$repository`: PriterioRepository,
    val `p$id`: String,
    val `p$target`: MutableState<RevealedDigital?>,
) : () -> Unit {
    /**
     * Forwards the captured values unchanged to commerceScreensLambda18; argument order must match
     * that function's parameter list.
     */
    override fun invoke() = commerceScreensLambda18(`p$scope`,`p$isLoading`,`p$errorMessage`,`p$repository`,`p$id`,`p$target`)
}
