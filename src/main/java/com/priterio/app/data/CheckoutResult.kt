/*
 * Serializable checkout reply; decoding fails if the required orderId field is missing.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutResult(val orderId: String)
