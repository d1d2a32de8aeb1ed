package com.priterio.app.data

import kotlinx.serialization.Serializable

// 알림 목록과 읽지 않은 개수를 함께 담는 래퍼
@Serializable
data class NoticePage(
    val items: List<UserNotice> = emptyList(),
    val unread: Int = 0,
)
