/*
 * Gives the content type of the auction found at a grid index.
 */
package com.priterio.app.ui

import com.priterio.app.data.Auction

class HomeItemsContentType(
    private val contentType: (Auction) -> Any?,
    private val items: List<Auction>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
