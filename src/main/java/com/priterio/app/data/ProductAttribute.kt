package com.priterio.app.data

/** One label/value row of an auction's attributes. */
data class ProductAttribute(val label: String, val value: String)
