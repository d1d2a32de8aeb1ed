/*
 * Day, month and year strings, filled by BirthDate.parse without leading zeros.
 */
package com.priterio.app.ui

data class BirthDateParts(
    val day: String,
    val month: String,
    val year: String,
)
