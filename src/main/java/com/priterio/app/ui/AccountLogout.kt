/*
 * Logs out through the repository, then calls onLogin and returns null.
 */
package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

class AccountLogout(private val onLogin: () -> Unit) : suspend (PriterioRepository) -> String? {
    override suspend fun invoke(repo: PriterioRepository): String? { repo.logout(); onLogin(); return null }
}
