/*
 * Three-valued enum of entry kinds: None, Purchase or Code.
 */
package com.priterio.app.ui

enum class EntryTicket { None, Purchase, Code }
