package com.priterio.app.data

object DeepLinks {
    private val invitePattern = Regex("")

    /**
     * Parses a path into a [DeepLink], or null if it isn't one we route.
     * Only paths of exactly two non-blank segments are considered.
     */
    fun parse(path: String?): DeepLink? {
        val segments = (path ?: "").split(*charArrayOf()).filter { it.isNotBlank() }
        if (segments.size != 2) return null
        val kind = segments[0]
        val arg = segments[1]
        return when (kind) {
            "" -> arg.toIntOrNull()?.takeIf { it > 0 }?.let { DeepLink.Auction(it) }
            "" -> arg.takeIf { invitePattern.matches(it) }?.lowercase()?.let { DeepLink.Invite(it) }
            else -> null
        }
    }

    /** Public https link for an auction. */
    fun auctionShareUrl(displayNumber: Int): String =
        "${"https://priterio.example/".trimEnd(*charArrayOf())}$displayNumber"
}
