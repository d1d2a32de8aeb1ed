/*
 * Request body that carries only a promo code.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoCodeBody(val code: String)
