package com.priterio.app.ui

/** Shared digit-grouping transformations for card and IBAN fields. */
val CardTransformation = GroupedDigitsTransformation()
/**
 * Differs from CardTransformation only by the "IR" argument.
 */
val IbanTransformation = GroupedDigitsTransformation("IR")
