package com.priterio.app.ui

import androidx.compose.runtime.MutableState

/**
 * The address form's save button: each tap calls [submitAddressForm] with the form's field
 * states.
 */
class SubmitAddressFormAction(
    val model: ResourceViewModel<*>,
    val isLoading: MutableState<Boolean>,
    val isSaving: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val id: String,
    val onDone: () -> Unit,
    val firstName: MutableState<String>,
    val lastName: MutableState<String>,
    val mobile: MutableState<String>,
    val province: MutableState<String>,
    val city: MutableState<String>,
    val line: MutableState<String>,
    val postal: MutableState<String>,
    val isDefault: MutableState<Boolean>,
) : () -> Any? {
    override fun invoke(): Any? = submitAddressForm(model,isLoading,isSaving,errorMessage,id,onDone,firstName,lastName,mobile,province,city,line,postal,isDefault)
}
