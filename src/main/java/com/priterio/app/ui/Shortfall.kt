/*
 * Tags a shortfall: none, or short of money or coin.
 */
package com.priterio.app.ui

enum class Shortfall { None, Money, Coin }
