/*
 * Stops the given auction room when Compose disposes the effect, such as on leaving composition or
 * on a key change.
 */
package com.priterio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.priterio.app.data.AuctionRoom

class RoomStopDisposer(
    private val room: AuctionRoom,
) : DisposableEffectResult {
    override fun dispose() {
        room.stop()
    }
}
