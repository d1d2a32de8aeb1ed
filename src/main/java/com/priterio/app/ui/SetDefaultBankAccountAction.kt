/*
 * Sets the account as default through the repository and returns null instead of a confirmation
 * text; exceptions propagate to the caller.
 */
package com.priterio.app.ui

import com.priterio.app.data.BankAccount
import com.priterio.app.data.PriterioRepository

internal suspend fun setDefaultBankAccountAction(
    repository: PriterioRepository,
    account: BankAccount,
): String? {
    repository.defaultBankAccount(account.id)
    return null
}
