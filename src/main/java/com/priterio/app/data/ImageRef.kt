package com.priterio.app.data

import kotlinx.serialization.Serializable

/** A reference to an image: its id and URL. */
@Serializable
data class ImageRef(
  val id: String = "",
  val url: String = "",
)
