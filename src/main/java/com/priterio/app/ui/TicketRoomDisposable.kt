package com.priterio.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.priterio.app.data.TicketRoom

/** توقف اتاق زندهٔ یک تیکت، هنگام جداشدن از صفحه. */
internal class TicketRoomDisposable(private val room: TicketRoom) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition or its keys change, so the room stops with the screen.
   */
  override fun dispose() {
    room.stop()
  }
}
