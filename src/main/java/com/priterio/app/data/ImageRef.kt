package com.priterio.app.data

import kotlinx.serialization.Serializable

/** Ссылка на изображение: идентификатор и URL. */
@Serializable
data class ImageRef(
  val id: String = "",
  val url: String = "",
)
