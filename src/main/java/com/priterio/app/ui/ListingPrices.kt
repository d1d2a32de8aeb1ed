/*
 * Five price figures for a listing, including payable amount and profit.
 */
package com.priterio.app.ui

data class ListingPrices(val closed: Double, val sale: Double, val payable: Double, val market: Double, val profit: Double)
