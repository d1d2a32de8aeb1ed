/*
 * Serializable value object pairing a level's key, name and rank with total spend, optional
 * next-level details and progress.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts JSON missing any key; the next-level
 * pair then stays null.
 */
@Serializable
data class UserLevel(
    val key: String = "",
    val name: String = "",
    val rank: Int = 1,
    val totalSpend: Double = 0.0,
    val nextName: String? = null,
    val nextMinSpend: Double? = null,
    val progress: Double = 0.0
)
