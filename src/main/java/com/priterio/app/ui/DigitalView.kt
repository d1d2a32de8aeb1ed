/*
 * Immutable snapshot of a digital item's display state and allowed actions.
 */
package com.priterio.app.ui

data class DigitalView(val phase: DigitalPhase, val message: String, val canReveal: Boolean, val canDispute: Boolean, val deadline: Long?)
