package com.priterio.app.data

/**
 * Pure local helpers for bank-detail entry (no network, no state).
 *  - [isValidCard] : 16-digit mod-10 (Luhn) check.
 *  - [isValidIban] : structural IR + 24 digits and mod-97 check.
 */
object BankValidation {

    fun digits(raw: String): String {
        fun fold(c: Char): Char = when (c.code) {
            in 0x06F0..0x06F9 -> (c.code - 0x06F0 + '0'.code).toChar()   // ۰-۹
            in 0x0660..0x0669 -> (c.code - 0x0660 + '0'.code).toChar()   // ٠-٩
            else -> c
        }
        // Persian and Arabic-Indic digits become ASCII before separators are dropped.
        return raw.map(::fold).filter { it.isDigit() }.joinToString("")
    }

    /** 16 contiguous digits; mod-10 check. */
    fun isValidCard(raw: String): Boolean {
        val d = digits(raw)
        if (d.length != 16) return false
        val sum = d.mapIndexed { i, c ->
            var v = c - '0'
            // Doubles every other digit starting from the leftmost. For 16 digits this matches
            // Luhn's "every second digit from the right". Example: 7 → 14 → 5.
            if (i % 2 == 0) { v *= 2; if (v > 9) v -= 9 }
            v
        }.sum()
        return sum % 10 == 0
    }

    /** Strip spaces/dashes, fold Persian/Arabic digits, uppercase, ensure IR prefix. */
    fun normalizeIban(raw: String): String {
        val folded = raw.map { c ->
            when (c.code) {
                in 0x06F0..0x06F9 -> (c.code - 0x06F0 + '0'.code).toChar()
                in 0x0660..0x0669 -> (c.code - 0x0660 + '0'.code).toChar()
                else -> c
            }
        }.filter { !it.isWhitespace() && it != '-' }.joinToString("").uppercase()
        // The prefix is added only when missing, so 24 bare digits are accepted.
        return if (folded.startsWith("IR")) folded else "IR$folded"
    }

    /** ^IR[0-9]{24}$ + mod-97 (IBAN-style: rearrange, letters→numbers). */
    fun isValidIban(raw: String): Boolean {
        val iban = normalizeIban(raw)
        if (!Regex("^IR\\d{24}$").matches(iban)) return false
        // Moves "IR" and the two check digits to the end. The letters then become I=18 and R=27.
        val rearranged = iban.substring(4) + iban.substring(0, 4)
        var rem = 0
        for (ch in rearranged) {
            val toCheck = if (ch.isLetter()) (ch.code - 'A'.code + 10).toString() else ch.toString()
            // Reducing per digit keeps rem below 97, so the 30-digit value never overflows Int.
            for (c in toCheck) rem = (rem * 10 + (c - '0')) % 97
        }
        return rem == 1
    }

    /** Group a card's digits as 4-4-4-4 with spaces. */
    fun groupCard(raw: String): String =
        digits(raw).take(16).chunked(4).joinToString(" ")
}
