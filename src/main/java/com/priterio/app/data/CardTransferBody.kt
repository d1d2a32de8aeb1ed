/*
 * Serializable body of an amount and a note; amount has no default, so it must be given, while
 * note may be left out.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CardTransferBody(
    val amount: Double,
    val note:   String = "",
)
