package com.priterio.app.ui

import kotlin.math.ceil
import kotlin.text.Regex

/** Digit shapes folded to Latin digits when normalizing addresses. */
private const val PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹"
private const val ARABIC_DIGITS  = "٠١٢٣٤٥٦٧٨٩"
/**
 * Matches only normalized input: MZ plus exactly 12 uppercase hex digits.
 */
private val WALLET_ADDRESS = Regex("^MZ[0-9A-F]{12}$")
private val NON_ALNUM = Regex("[^A-Za-z0-9]")

/**
 * Normalizes a typed wallet address for comparison/validation: folds
 * Persian/Arabic digits to Latin, strips any non-alphanumeric character
 * (spaces, dashes, ...), and uppercases.
 */
fun normalizeWalletAddress(raw: String): String {
    val folded = buildString(raw.length) {
        for (ch in raw) {
            val i = PERSIAN_DIGITS.indexOf(ch)
            val j = ARABIC_DIGITS.indexOf(ch)
            append(
                when {
                    // A digit's index is its value, so index 3 becomes '3'.
                    i >= 0 -> i.toString()[0]
                    j >= 0 -> j.toString()[0]
                    else -> ch
                },
            )
        }
    }
    // Stripping after folding keeps the folded digits, and other non-ASCII letters are dropped.
    return NON_ALNUM.replace(folded, "").uppercase()
}

/** Full-format validity check (strict). */
fun isWalletAddress(address: String): Boolean = WALLET_ADDRESS.matches(address)

/**
 * Transfer fee: the given percentage of the amount, clamped to [0, 50]%,
 * rounded up to a whole unit.
 */
fun transferFee(amount: Double, feePercent: Double): Double {
    val pct = feePercent.coerceIn(0.0, 50.0)
    if (pct == 0.0) return 0.0
    // The 1e-9 keeps rounding noise like 11.000000000000002 from ceiling to 12.
    return ceil(amount * pct / 100 - 1e-9)
}
