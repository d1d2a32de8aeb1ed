/*
 * Deposits a fixed amount through the repository and returns a fixed Persian confirmation string.
 */
package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

class DepositRequest(private val value: Double) : suspend (PriterioRepository) -> String {
    override suspend fun invoke(repository: PriterioRepository): String { repository.deposit(value); return "واریز انجام شد" }
}
