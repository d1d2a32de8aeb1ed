/*
 * Serializable body wrapping a single Double amount as its only field.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AmountBody(val amount: Double)
