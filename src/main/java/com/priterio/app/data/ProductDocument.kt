/*
 * Title and storage key of a product document, as built by productDocuments.
 */
package com.priterio.app.data

data class ProductDocument(val title: String, val key: String)
