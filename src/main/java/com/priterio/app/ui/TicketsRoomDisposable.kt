package com.priterio.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.priterio.app.data.TicketRoom

/** توقف اتاق زندهٔ فهرست تیکت‌ها، هنگام جداشدن از صفحه. */
internal class TicketsRoomDisposable(private val room: TicketRoom) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition or its keys change, so the list room stops too.
   */
  override fun dispose() {
    room.stop()
  }
}
