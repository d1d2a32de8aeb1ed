/*
 * Serializable key, title and body text, each defaulting to empty when absent.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PlatformContent(val key: String = "", val title: String = "", val body: String = "")
