/*
 * Names three checkout cases, Loading, Physical and Digital, with no attached data.
 */
package com.priterio.app.ui

enum class CheckoutKind { Loading, Physical, Digital }
