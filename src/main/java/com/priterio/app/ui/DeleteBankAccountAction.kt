/*
 * Deletes the account by id through the repository, then returns a fixed Persian confirmation;
 * repository exceptions propagate.
 */
package com.priterio.app.ui

import com.priterio.app.data.BankAccount
import com.priterio.app.data.PriterioRepository

internal suspend fun deleteBankAccountAction(
    repository: PriterioRepository,
    account: BankAccount,
): String {
    repository.deleteBankAccount(account.id)
    return "حساب حذف شد"
}
