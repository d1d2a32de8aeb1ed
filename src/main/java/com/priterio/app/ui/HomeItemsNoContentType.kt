/*
 * Returns null as the content type for any item given.
 */
package com.priterio.app.ui

object HomeItemsNoContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
