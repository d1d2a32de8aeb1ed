/*
 * Disposable-effect result that stops the given ShopRoom when the effect is disposed.
 */
package com.priterio.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.priterio.app.data.ShopRoom

class RoomDisposable(private val room: ShopRoom) : DisposableEffectResult {
    override fun dispose() = room.stop()
}
