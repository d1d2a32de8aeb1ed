/*
 * Serializable onboarding state; missing keys decode to step 0, no interests, not completed.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Onboarding(
    val step: Int = 0,
    val interests: List<String> = emptyList(),
    val completed: Boolean = false,
)
