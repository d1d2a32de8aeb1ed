/*
 * Serializable cart payload holding CartLine entries; an absent items field decodes as an empty
 * list.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CartResponse(
  val items: List<CartLine> = emptyList(),
)
