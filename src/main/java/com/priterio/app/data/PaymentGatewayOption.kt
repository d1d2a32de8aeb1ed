/*
 * Serializable id-and-label pair; both fields have no default, so decoding fails if either is
 * missing.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable data class PaymentGatewayOption(val id: String, val label: String)
