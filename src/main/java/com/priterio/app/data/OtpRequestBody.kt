/*
 * Serializable body whose single field, identifier, has no default and is required.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OtpRequestBody(val identifier: String)
