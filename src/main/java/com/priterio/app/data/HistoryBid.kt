package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * Ставка для списка истории: стоимость, ставка игрока, раскрытость и стадия частичного раскрытия.
 */
@Serializable
data class HistoryBid(
  val id: String = "",
  val price: Double? = null,
  val bidPrice: Double = 0.0,
  val isRevealed: Boolean = false,
  val revealingStage: Int? = null,
  val createdAt: Long = 0L,
)
