/*
 * Carries an HTTP status, a display message and an optional numeric backend code.
 */
package com.priterio.app.data

class ApiException(val status: Int, message: String, val code: Long? = null) : Exception(message)
