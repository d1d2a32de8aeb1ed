package com.priterio.app.ui

import com.priterio.app.data.PriterioRepository

/** بستن تیکت؛ پیام نتیجه را برمی‌گرداند. */
internal suspend fun closeTicketAndReport(repo: PriterioRepository, id: String): String {
  // No catch here, so a failed close propagates and no message is returned.
  repo.closeTicket(id)
  return "تیکت بسته شد"
}
