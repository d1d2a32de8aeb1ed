package com.priterio.app.ui

import com.priterio.app.data.ApiException
import com.priterio.app.data.InsufficientBalanceCode
import com.priterio.app.data.InsufficientCoinCode
import com.priterio.app.data.PriterioRepository
import com.priterio.app.data.Wallet

/**
 * Routes a `402` API failure to the screen the user must act on, then rethrows
 * the error. Code `90100` (too few coins) goes to the coin handler; any other
 * `402` goes to the deposit handler. Other errors are rethrown untouched.
 */
fun redirectOnShortfall(
    error: ApiException,
    handlers: ShortfallHandlers,
): Nothing {
    // Handlers run first, then the error is still thrown, so the caller's failure path continues.
    if (error.status == 402) {
        when (error.code) {
            InsufficientCoinCode -> handlers.onCoin()
            else -> handlers.onDeposit()
        }
    }
    throw error
}

/**
 * Throws the same `402` [ApiException] the backend would if [wallet] can't
 * cover [price], so the caller can redirect before the request goes out.
 */
fun assertAffordable(price: Price, wallet: Wallet) {
    when (shortfallOf(price, wallet)) {
        Shortfall.None -> return
        // Code 90102 is not 90100, so redirectOnShortfall sends this to the deposit handler.
        Shortfall.Money -> throw ApiException(402, MoneyShortMessage, InsufficientBalanceCode)
        Shortfall.Coin -> throw ApiException(402, CoinShortMessage, InsufficientCoinCode)
    }
}

/** Loads the wallet and checks [price] against it; prices without a coin part pass unchecked. */
suspend fun PriterioRepository.checkAffordable(price: Price) {
    // A zero or negative coin part skips the wallet request entirely.
    if (price.coin <= 0.0) return
    assertAffordable(price, wallet())
}

/** Runs [action], sending any [ApiException] through [redirectOnShortfall]. */
suspend fun <T> withShortfallRedirect(
    handlers: ShortfallHandlers,
    action: suspend () -> T,
): T =
    try {
        action()
    } catch (e: ApiException) {
        // redirectOnShortfall returns Nothing, so this branch fits type T without producing a
        // value.
        redirectOnShortfall(e, handlers)
    }

/** Where a shortfall sends the user: money to a deposit, coins to the coin screen. */
class ShortfallHandlers(val onDeposit: () -> Unit, val onCoin: () -> Unit)

const val CoinShortMessage = "سکه کافی نیست"
const val MoneyShortMessage = "موجودی کافی نیست"
