/*
 * Serializable body pairing an identifier with a code; inviteCode may be omitted and then becomes
 * null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpVerifyBody(
  val identifier: String,
  val code: String,
  val inviteCode: String? = null
)
