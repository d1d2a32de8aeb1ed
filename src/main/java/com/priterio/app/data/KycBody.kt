/*
 * Serializable body pairing a national code with a birth date, both held as strings.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable data class KycBody(val nationalCode: String, val birthDate: String)
