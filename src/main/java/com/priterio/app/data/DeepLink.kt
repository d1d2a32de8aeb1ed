package com.priterio.app.data

/**
 * Deep links the app navigates to from an external URL.
 */
sealed interface DeepLink {
    /** open the invite screen for this code */
    data class Invite(val code: String) : DeepLink
    /** open an auction's detail screen by its number */
    data class Auction(val number: Int) : DeepLink
}
