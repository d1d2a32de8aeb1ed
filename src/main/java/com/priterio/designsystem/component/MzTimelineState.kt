package com.priterio.designsystem.component

/** Where a timeline row stands: passed, the current one, or still ahead. */
enum class MzTimelineState { Done, Current, Upcoming }
