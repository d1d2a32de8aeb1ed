package com.priterio.app.data

import kotlinx.serialization.Serializable

/**
 * A bid for the history list: its cost, the player's bid, whether it is revealed, and the partial-reveal stage.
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
