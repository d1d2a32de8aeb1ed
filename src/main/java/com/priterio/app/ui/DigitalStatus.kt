/*
 * Delivery state of a digital line; digitalStatusOf maps unknown raw values to Pending.
 */
package com.priterio.app.ui

enum class DigitalStatus { Pending, Delivered, Disputed, Resolved }
