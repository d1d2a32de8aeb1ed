/*
 * Models one user's account and onboarding state as an immutable serializable value; only id and
 * email are required, and every other field has a default.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * UserLevel must be serializable too, because level is a property of this class.
 */
@Serializable
data class Profile(
    val id: String,
    val email: String,
    val name: String? = null,
    val role: String = "user",
    val firstName: String? = null,
    val lastName: String? = null,
    val mobile: String? = null,
    val nationalId: String? = null,
    val birthDate: String? = null,
    val kycVerified: Boolean = false,
    val inviteCode: String = "",
    val notifyChannel: String = "sms",
    val onboardingStep: Int = 1,
    val interests: List<String> = emptyList(),
    val level: UserLevel? = null,
)
