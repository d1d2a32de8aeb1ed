package com.priterio.app.data

import kotlinx.serialization.Serializable

// The notice list together with the unread count.
@Serializable
data class NoticePage(
    val items: List<UserNotice> = emptyList(),
    val unread: Int = 0,
)
