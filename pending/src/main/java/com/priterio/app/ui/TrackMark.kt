package com.priterio.app.ui

/** A step's position in a progress track relative to the current one. */
private enum class TrackMark { Done, Current, Upcoming }
