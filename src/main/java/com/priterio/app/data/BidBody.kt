/*
 * Carries an optional bid price as a kotlinx-serializable body.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * A missing price field decodes to the null default.
 */
@Serializable
data class BidBody(val price: Double? = null)
