/*
 * Serializable profile data whose five fields, birth date included, are all required strings.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ProfileBody(
    val firstName: String,
    val lastName: String,
    val mobile: String,
    val nationalId: String,
    val birthDate: String,
)
