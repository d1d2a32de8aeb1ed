package com.priterio.app.data

import kotlinx.serialization.Serializable

/** Null interests are left out of the body. */
@Serializable
data class OnboardingBody(val step: Int, val interests: List<String>? = null)
