/*
 * Serializable holder of a channel, a masked value and a retry delay that falls back to 60 seconds
 * when absent.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequested(
  val channel: String,
  val masked: String,
  val retryAfterSeconds: Int = 60
)
