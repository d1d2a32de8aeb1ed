package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

class DepositRequest(private val value: Double) : suspend (PriterioRepository) -> String {
    /**
     * The success text is returned only if deposit does not throw.
     */
    override suspend fun invoke(it: PriterioRepository): String { it.deposit(value); return "واریز انجام شد" }
}
