/*
 * Holds the token pair and email that SessionStore rebuilds from stored preferences.
 */
package com.priterio.app.data

data class Session(
    val accessToken: String,
    val refreshToken: String,
    val email: String,
)
