/*
 * Builds a lazy-grid item lambda that shows the given message via ErrorText.
 */
package com.priterio.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal fun ErrorItem(message: String): @Composable LazyGridItemScope.() -> Unit = {
    ErrorText(message)
}
