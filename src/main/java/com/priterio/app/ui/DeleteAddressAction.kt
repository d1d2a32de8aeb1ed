/*
 * Asks the repository to delete the address with the given id, then always returns null.
 */
package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

internal suspend fun deleteAddressAction(
    repository: PriterioRepository,
    id: String,
): String? {
    repository.deleteAddress(id)
    return null
}
