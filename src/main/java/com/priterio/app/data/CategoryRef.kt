/*
 * Serializable reference to a category by its id, which may be absent when decoding.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CategoryRef(
  val id: String = "",
)
