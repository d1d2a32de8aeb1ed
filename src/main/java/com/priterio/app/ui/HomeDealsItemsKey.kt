/*
 * Turns an index into the key of the auction at that position.
 */
package com.priterio.app.ui

import com.priterio.app.data.Auction

class HomeDealsItemsKey(
    private val key: (Auction) -> Any,
    private val items: List<Auction>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
