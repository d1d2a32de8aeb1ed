package com.priterio.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Numéro de version de chaque enchère, incrémenté à chaque changement.
 *
 * L'identifiant ne change pas, les données, si: ça se lit dans la version.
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
