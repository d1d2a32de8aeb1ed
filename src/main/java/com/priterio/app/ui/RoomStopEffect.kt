/*
 * Stops the room when its disposable effect is disposed, on leaving composition or key change.
 */
package com.priterio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.priterio.app.data.ShopRoom

class RoomStopEffect(
    private val room: ShopRoom,
) : DisposableEffectResult {
    override fun dispose() {
        room.stop()
    }
}
