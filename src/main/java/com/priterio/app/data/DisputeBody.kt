/*
 * Serializable body that carries a single required reason string for a dispute.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class DisputeBody(val reason: String)
