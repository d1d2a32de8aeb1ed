package com.priterio.app.ui

/** A Solar Hijri date; month and day start at 1. */
data class JalaliDate(val year: Int, val month: Int, val day: Int)
