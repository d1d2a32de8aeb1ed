package com.priterio.app.ui

/** One step of the tour: the target it highlights, and what it says. */
data class TourStep(val target: String, val title: String, val body: String)
