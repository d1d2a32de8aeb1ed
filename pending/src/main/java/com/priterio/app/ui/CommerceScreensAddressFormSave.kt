package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.AddressBody
import com.priterio.app.data.PriterioRepository

internal suspend fun saveAddressForm(
    repository: PriterioRepository,
    id: String?,
    composed: String,
    onDone: () -> Unit,
    firstName: MutableState<String>,
    lastName: MutableState<String>,
    mobile: MutableState<String>,
    province: MutableState<String>,
    city: MutableState<String>,
    postal: MutableState<String>,
    isDefault: MutableState<Boolean>,
): String? {
    // fulladdress takes composed rather than any single field, and name takes firstName.
    repository.saveAddress(
        id = id,
        body = AddressBody(
            name = firstName.value,
            last_name = lastName.value,
            mobile = mobile.value,
            province = province.value,
            city = city.value,
            fulladdress = composed,
            postalcode = postal.value,
            isdefault = isDefault.value,
        ),
    )
    // Runs only after saveAddress returns normally; a throw skips onDone and propagates.
    onDone()
    // Always null on this path.
    return null
}
