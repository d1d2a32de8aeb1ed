package com.priterio.app.data

// An address with an id updates in place; one without an id is created.
internal suspend fun saveAddress(
    id: String?,
    api: PriterioApi,
    body: AddressBody,
): List<Address> =
    if (id.isNullOrBlank()) api.createAddress(body) else api.updateAddress(id, body)
