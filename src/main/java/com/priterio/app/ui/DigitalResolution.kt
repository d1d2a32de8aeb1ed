/*
 * Outcome of a resolved dispute, parsed by digitalResolutionOf, which returns null for unknown raw
 * values.
 */
package com.priterio.app.ui

enum class DigitalResolution { Refunded, Rejected }
