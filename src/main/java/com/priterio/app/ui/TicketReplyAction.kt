package com.priterio.app.ui

import androidx.compose.runtime.MutableState

import com.priterio.app.data.PriterioRepository

/**
 * ارسال پاسخ تیکت (همراه پیوست اختیاری) و پاک کردن فرم؛ پیامی برنمی‌گرداند.
 */
internal suspend fun replyToTicket(
  repo: PriterioRepository,
  id: String,
  text: String,
  file: String?,
  replyState: MutableState<String>,
  attachmentState: MutableState<String?>,
): String? {
  // The form clears only after the reply succeeds. On failure the typed text and attachment stay.
  repo.replyTicket(id, text, file)
  replyState.value = ""
  attachmentState.value = null
  return null
}
