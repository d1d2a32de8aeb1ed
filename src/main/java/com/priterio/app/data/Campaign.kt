/*
 * Immutable campaign record holding display text, goal, reward, timing, and the user's progress
 * and status.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Only id has no default, so decoding requires it, while any other missing key falls back to its
 * default.
 */
@Serializable
data class Campaign(
    val id: String,
    val title: String = "",
    val description: String = "",
    val imageUrl: String? = null,
    val type: String = "",
    val metric: String = "count",
    val target: Double = 1.0,
    val rewardType: String = "",
    val rewardAmount: Double = 0.0,
    val rewardText: String = "",
    val requiresKyc: Boolean = false,
    val startTime: Long? = null,
    val endTime: Long? = null,
    val progress: Double = 0.0,
    val status: String = "notStarted",
    val rewardDetail: String? = null
)
