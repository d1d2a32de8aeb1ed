package com.priterio.app.ui

import java.time.LocalDate

/** Helpers for the Solar Hijri (شمسی) birth-date string stored as YYYY/MM/DD. */
object BirthDate {
    // A Persian date has 12 months; entries are 1-based.
    val months: List<Pair<String, String>> = listOf(
        "1" to "فروردین",
        "2" to "اردیبهشت",
        "3" to "خرداد",
        "4" to "تیر",
        "5" to "مرداد",
        "6" to "شهریور",
        "7" to "مهر",
        "8" to "آبان",
        "9" to "آذر",
        "10" to "دی",
        "11" to "بهمن",
        "12" to "اسفند",
    )

    // Years from the current Solar Hijri year down to 1300.
    // Descending so the most recent year sits at the top of the picker.
    fun yearValues(today: LocalDate = LocalDate.now()): List<String> {
        // Example: 2024-03-20 gives Solar Hijri year 1403, so the list runs from "1403" down to
        // "1300".
        val currentYear = gregorianToJalali(today.year, today.monthValue, today.dayOfMonth).year
        return (currentYear downTo 1300).map { it.toString() }
    }

    // Days available for a given month/year (1..29/30/31, aware of leap years).
    fun dayValues(month: String, year: String): List<String> {
        val last = daysInMonth(month.toIntOrNull(), year.toIntOrNull())
        return (1..last).map { it.toString() }
    }

    // Solar Hijri leap-year rule (2820-year cycle).
    fun isLeap(year: Int): Boolean {
        val by = year - if (year > 0) 474 else 473
        val bl = Math.floorMod(by, 2820) + 512
        return (bl * 682) % 2816 < 682
    }

    // Solar Hijri from a Gregorian date. Returns the (year, month, day) of [gy]/[gm]/[gd].
    fun gregorianToJalali(gy: Int, gm: Int, gd: Int): JalaliDate {
        // Days before each Gregorian month in a common year; a gm outside 1..12 throws here.
        val monthDays = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
        var jy = if (gy <= 1600) 0 else 979
        val gy2 = gy - if (gy <= 1600) 621 else 1600
        // Leap days up to this date count the current year once past February.
        val gyLeap = if (gm > 2) gy2 + 1 else gy2
        // Example: 2024/3/20 gives 154863 here and ends as 1403/1/1.
        var jDayNo = 365 * gy2 + (gyLeap + 3) / 4 - (gyLeap + 99) / 100 +
            (gyLeap + 399) / 400 - 80 + gd + monthDays[gm - 1]
        // 12053 days make 33 Jalali years and 1461 make four, so whole cycles are peeled off
        // first.
        jy += 33 * (jDayNo / 12053)
        jDayNo %= 12053
        jy += 4 * (jDayNo / 1461)
        jDayNo %= 1461
        // The first year of each four-year block takes 366 days, so later years are counted from
        // day 366.
        if (jDayNo > 365) {
            jy += (jDayNo - 1) / 365
            jDayNo = (jDayNo - 1) % 365
        }
        val jm: Int
        val jd: Int
        // jDayNo is zero-based: the first six months have 31 days (186 in all), the rest 30.
        if (jDayNo < 186) {
            jm = 1 + jDayNo / 31
            jd = 1 + (jDayNo % 31)
        } else {
            jm = 7 + (jDayNo - 186) / 30
            jd = 1 + ((jDayNo - 186) % 30)
        }
        return JalaliDate(jy, jm, jd)
    }

    /** Splits a stored "YYYY/MM/DD" string into day/month/year without leading zeros. */
    fun parse(value: String?): BirthDateParts? {
        if (value.isNullOrBlank()) return null
        val digitsNormalised = normalizeDigits(value.trim())
        // Blank segments are dropped, so "1370//05/3" still yields three parts.
        val parts = digitsNormalised.split('/').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size != 3) return null
        val y = parts[0].toIntOrNull() ?: return null
        val m = parts[1].toIntOrNull() ?: return null
        val d = parts[2].toIntOrNull() ?: return null
        // Going through Int strips zeros: "1370/05/03" gives month "5" and day "3".
        return BirthDateParts(
            day = d.toString(),
            month = m.toString(),
            year = y.toString(),
        )
    }

    /**
     * The Gregorian "yyyy-MM-dd" of the picked Solar Hijri day, or null when a part is missing or
     * the day does not exist in that month.
     */
    fun toGregorian(day: String, month: String, year: String): String? {
        val jy = year.toIntOrNull() ?: return null
        val jm = month.toIntOrNull()?.takeIf { it in 1..12 } ?: return null
        val jd = day.toIntOrNull()?.takeIf { it in 1..daysInMonth(jm, jy) } ?: return null
        // Nowruz (1 Farvardin) falls between 19 and 22 March of Gregorian year jy + 621; it is
        // found with gregorianToJalali itself, so the two conversions always agree.
        val nowruz = generateSequence(LocalDate.of(jy + 621, 3, 15)) { it.plusDays(1) }.take(15)
            .firstOrNull { gregorianToJalali(it.year, it.monthValue, it.dayOfMonth) == JalaliDate(jy, 1, 1) }
            ?: return null
        val dayOfYear = (if (jm <= 7) (jm - 1) * 31 else 186 + (jm - 7) * 30) + jd - 1
        return nowruz.plusDays(dayOfYear.toLong()).toString()
    }

    /** Builds the "YYYY/MM/DD" string from the three picker values. */
    fun format(day: String, month: String, year: String): String = "$year/$month/$day"

    private fun daysInMonth(month: Int?, year: Int?): Int {
        // An unreadable month offers all 31 days.
        val m = month ?: return 31
        return when {
            m in 1..6 -> 31
            m in 7..11 -> 30
            // Esfand has 29 days unless the year is leap; an unreadable year counts as common.
            m == 12 && (year == null || !isLeap(year)) -> 29
            m == 12 -> 30
            else -> 31
        }
    }

    /** Folds Persian/Arabic digit forms to ASCII before parsing. */
    private fun normalizeDigits(value: String): String = buildString {
        value.forEach { ch ->
            append(
                when {
                    ch.code in 0x06F0..0x06F9 -> ('0' + (ch.code - 0x06F0)) // Persian
                    ch.code in 0x0660..0x0669 -> ('0' + (ch.code - 0x0660)) // Arabic
                    else -> ch
                },
            )
        }
    }
}
