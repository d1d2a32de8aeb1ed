package com.priterio.app.data

/**
 * The tokens of the current session, read by every request; null when signed out.
 */
class TokenHolder {
    @Volatile var access: String? = null
    @Volatile var refresh: String? = null
}
