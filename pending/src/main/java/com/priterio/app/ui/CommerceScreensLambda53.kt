package com.priterio.app.ui

import androidx.compose.runtime.MutableState

/**
 * Captures the form's field state holders so a no-argument callback can pass them to
 * commerceScreensLambda53; repeated invocations always forward the same holders.
 */
class CommerceScreensLambda53(
    val `p$model`: ResourceViewModel,
    val `p$isLoading`: MutableState<*>,
    val `p$isSaving`: MutableState<*>,
    val `p$errorMessage`: MutableState<*>,
    val `p$id`: String,
    val `p$onDone`: Function0<*>,
    val `p$firstName`: MutableState<*>,
    val `p$lastName`: MutableState<*>,
    val `p$mobile`: MutableState<*>,
    val `p$province`: MutableState<*>,
    val `p$city`: MutableState<*>,
    val `p$postal`: MutableState<*>,
    val `p$isDefault`: MutableState<*>,
) : Function0<Any?> {
    override fun invoke(): Any? = commerceScreensLambda53(`p$model`,`p$isLoading`,`p$isSaving`,`p$errorMessage`,`p$id`,`p$onDone`,`p$firstName`,`p$lastName`,`p$mobile`,`p$province`,`p$city`,`p$postal`,`p$isDefault`)
}
