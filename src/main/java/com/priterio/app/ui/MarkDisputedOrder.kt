/*
 * Exposes markDisputed as an Order-to-Order function value.
 */
package com.priterio.app.ui

import com.priterio.app.data.Order

internal val markDisputed: (Order) -> Order = ::markDisputed
