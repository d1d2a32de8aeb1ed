/*
 * Carries an email and password together as one kotlinx-serializable data object.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginBody(val email: String, val password: String)
