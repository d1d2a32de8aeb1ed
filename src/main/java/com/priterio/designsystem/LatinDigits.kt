package com.priterio.designsystem

/**
 * Western (Latin `0-9`) digit handling.
 *
 * Persian and Arabic-Indic digits are converted to Latin digits so the same number
 * typed in different scripts compares equal.
 */
object LatinDigits {
    private const val PERSIAN = "۰۱۲۳۴۵۶۷۸۹"
    private const val ARABIC = "٠١٢٣٤٥٦٧٨٩"
    private const val LATIN = "0123456789"

    /** Convert Persian/Arabic-Indic digits to Latin; leave every other character as-is. */
    fun latinize(raw: String): String = buildString(raw.length) {
        for (c in raw) {
            val p = PERSIAN.indexOf(c)
            when {
                p >= 0 -> append(LATIN[p])
                else -> { val a = ARABIC.indexOf(c); append(if (a >= 0) LATIN[a] else c) }
            }
        }
    }

    /** Latinise and keep only the digit characters. */
    fun digitsOnly(raw: String): String = latinize(raw).filter { it.isDigit() }

    /** The `0098` people type instead of `+98`. */
    private const val INTL_PREFIX = "0098"

    /**
     * Normalise a typed Iranian phone number to the `09xxxxxxxxx` form — Latin or
     * Persian/Arabic-Indic digits, `+98` / `0098` / `98` prefixed, or a bare `9xxxxxxxxx`.
     *
     * Returns "" when the input can't be coerced into such a number.
     */
    fun mobileDigits(raw: String): String {
        val d = digitsOnly(raw)
        if (d.isEmpty()) return ""
        // Still spelling the `0098` prefix: keep the digits typed so far as they are.
        if (INTL_PREFIX.startsWith(d) && d.length < INTL_PREFIX.length) return d
        val core = when {
            d.startsWith(INTL_PREFIX) -> "0${d.removePrefix(INTL_PREFIX)}"
            // "98" counts as a country prefix only when 9 follows or nothing does yet. So "+۹۸ ۹۱۲
            // ۳۴۵ ۶۷۸۹" gives 09123456789, while "981" falls to the bare-9 branch and gives 0981.
            d.startsWith("98") && (d.length == 2 || d[2] == '9') -> "0${d.drop(2)}"
            d.startsWith("9") -> "0$d"
            else -> d
        }
        // Any other start, such as "123", cannot be a mobile number.
        if (!core.startsWith("0")) return ""
        // A mobile number must continue with 09; otherwise only the leading 0 is kept.
        if (core.length >= 2 && core[1] != '9') return "0"
        // Capped at 11 digits, which is 09 plus nine more, the length loginIdentifierReady
        // accepts.
        return core.take(11)
    }

    /**
     * Shape typed login-identifier text: leave anything carrying a letter or `@` alone,
     * otherwise keep only the digits and run [mobileDigits] on what looks like a mobile number.
     */
    fun shapeLoginIdentifier(raw: String): String {
        val trimmed = latinize(raw).trim()
        if (trimmed.any { it.isLetter() || it == '@' }) return trimmed
        val digits = trimmed.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        // Other digit strings pass through unchanged.
        return if (digits.startsWith("0") || digits.startsWith("9")) mobileDigits(digits) else digits
    }

    /** Whether a shaped login identifier is a mobile number or an e-mail address. */
    fun loginIdentifierReady(value: String): Boolean =
        value.matches(Regex("^09\\d{9}$")) || value.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
}
