package com.priterio.app.ui

import androidx.compose.runtime.MutableState

/**
 * Captures the form's field state holders so a no-argument callback can pass them to
 * commerceScreensLambda53; repeated invocations always forward the same holders.
 */
class CommerceScreensLambda53(
    val `p$model`: ResourceViewModel<*>,
    val `p$isLoading`: MutableState<Boolean>,
    val `p$isSaving`: MutableState<Boolean>,
    val `p$errorMessage`: MutableState<String?>,
    val `p$id`: String,
    val `p$onDone`: Function0<Unit>,
    val `p$firstName`: MutableState<String>,
    val `p$lastName`: MutableState<String>,
    val `p$mobile`: MutableState<String>,
    val `p$province`: MutableState<String>,
    val `p$city`: MutableState<String>,
    val `p$line`: MutableState<String>,
    val `p$postal`: MutableState<String>,
    val `p$isDefault`: MutableState<Boolean>,
) : Function0<Any?> {
    override fun invoke(): Any? = commerceScreensLambda53(`p$model`,`p$isLoading`,`p$isSaving`,`p$errorMessage`,`p$id`,`p$onDone`,`p$firstName`,`p$lastName`,`p$mobile`,`p$province`,`p$city`,`p$line`,`p$postal`,`p$isDefault`)
}
