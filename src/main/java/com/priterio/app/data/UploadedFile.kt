/*
 * Serializable upload result; key and url take their defaults when absent from the input.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class UploadedFile(val key: String = "", val url: String = "")
