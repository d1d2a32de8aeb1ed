package com.priterio.app.ui

/** A price in money and coins. */
data class Price(val money: Double, val coin: Double) {
    /**
     * Being a data class, any Price(0.0, 0.0) equals Free.
     */
    companion object {
        /** A price of zero money and zero coins. */
        val Free = Price(0.0, 0.0)
    }
}
