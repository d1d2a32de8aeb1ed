/*
 * Serializable body that carries one required boolean favorite flag.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FavoriteBody(val favorite: Boolean)
