/*
 * Reads the current values of the form's mutable states into an AddressBody and saves it through
 * the repository, passing the optional id along. It then calls onDone and returns null.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.AddressBody
import com.priterio.app.data.PriterioRepository

internal suspend fun saveAddressForm(
    repository: PriterioRepository,
    id: String?,
    trimmedLine: String,
    onDone: () -> Unit,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    mobile: MutableState<String>,
    province: MutableState<String>,
    city: MutableState<String>,
    postal: MutableState<String>,
    isDefault: MutableState<Boolean>,
): String? {
    // line takes trimmedLine rather than the form's line field.
    repository.saveAddress(
        id = id,
        body = AddressBody(
            firstName = firstName.value,
            lastName = lastName.value,
            mobile = mobile.value,
            province = province.value,
            city = city.value,
            line = trimmedLine,
            postalCode = postal.value,
            isDefault = isDefault.value,
        ),
    )
    // onDone runs only after saveAddress returns. If the save throws, the exception propagates,
    // onDone is skipped and nothing is returned.
    onDone()
    return null
}
