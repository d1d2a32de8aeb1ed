/*
 * Serializable password-change request: newPassword is required, while currentPassword and code
 * default to null.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(
  val newPassword: String,
  val currentPassword: String? = null,
  val code: String? = null,
)
