package com.priterio.app.ui

/**
 * The product-request wizard's fields held as one value.
 */
class ProductRequestDraft(val title: String, val description: String, val link: String, val budget: String, val hasImage: Boolean)
