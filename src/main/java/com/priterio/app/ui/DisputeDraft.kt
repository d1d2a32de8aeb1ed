/*
 * Holds a problem-report draft's text, its validity flag and a display counter.
 */
package com.priterio.app.ui

data class DisputeDraft(val text: String, val valid: Boolean, val counter: String)
