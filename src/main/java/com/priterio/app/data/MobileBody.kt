/*
 * Serializable pair of a mobile string and an optional code that defaults to null when absent.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MobileBody(val mobile: String, val code: String? = null)
