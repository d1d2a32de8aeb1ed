/*
 * Loads the bot status into the caller's state holders and turns any exception into a user-facing
 * error message. The busy flag is cleared in every case.
 */
package com.priterio.app.ui

import androidx.compose.runtime.MutableState
import com.priterio.app.data.BotStatus
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.userMessage

internal suspend fun loadBotStatus(
    repo: PriterioRepository,
    status: MutableState<BotStatus?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // On failure, status keeps its previous value. The error state is set only on failure and
        // is never cleared here.
        status.value = repo.botStatus()
    } catch (e: Exception) {
        error.value = e.userMessage("وضعیت ربات خوانده نشد")
    } finally {
        busy.value = false
    }
}
