package com.priterio.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Version number of each auction, incremented on every change.
 *
 * The id does not change but the data does; the version shows it.
 */
object AuctionRevision {
    /**
     * A snapshot map, so composables reading of() recompose when that id changes.
     */
    private val revisions: SnapshotStateMap<String, Int> = mutableStateMapOf()

    /**
     * Unknown ids read as 0.
     */
    fun of(id: String): Int = revisions[id] ?: 0

    fun changed(id: String) {
        revisions[id] = of(id) + 1
    }
}
