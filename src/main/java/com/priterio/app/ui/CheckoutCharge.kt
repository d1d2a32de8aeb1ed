/*
 * Holds three Double amounts for a checkout: goods, sale and total.
 */
package com.priterio.app.ui

data class CheckoutCharge(
    val goods: Double,
    val sale: Double,
    val total: Double,
)
