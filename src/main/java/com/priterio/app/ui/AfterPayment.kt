/*
 * Lists two values, Order and Tracking, under AfterPayment.
 */
package com.priterio.app.ui

enum class AfterPayment { Order, Tracking }
