package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Request body carrying a deal price.
 */
@Serializable
data class DealBody(val price: Double? = null)
