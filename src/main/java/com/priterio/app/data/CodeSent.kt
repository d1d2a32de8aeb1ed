package com.priterio.app.data

import kotlinx.serialization.Serializable

/** Reply after a code was sent: a masked value and the seconds to wait before retrying. */
@Serializable
data class CodeSent(val masked: String = "", val retryAfterSeconds: Int = 60)
