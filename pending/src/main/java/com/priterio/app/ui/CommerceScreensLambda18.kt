package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.PriterioRepository
import kotlinx.coroutines.CoroutineScope

class CommerceScreensLambda18(
    val `p$scope`: CoroutineScope,
    val `p$isLoading`: MutableState<*>,
    val `p$errorMessage`: MutableState<*>,
    val `p$repository`: PriterioRepository,
    val `p$id`: String,
    val `p$target`: MutableState<*>,
) : Function0<Any?> {
    /**
     * Forwards the captured values unchanged to commerceScreensLambda18; argument order must match
     * that function's parameter list.
     */
    override fun invoke(): Any? = commerceScreensLambda18(`p$scope`,`p$isLoading`,`p$errorMessage`,`p$repository`,`p$id`,`p$target`)
}
