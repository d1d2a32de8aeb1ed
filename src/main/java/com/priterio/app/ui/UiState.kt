/*
 * Generic screen state; defaults mean loading, with no value, error or message.
 */
package com.priterio.app.ui

data class UiState<T>(
    val value: T? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val message: String? = null,
)
