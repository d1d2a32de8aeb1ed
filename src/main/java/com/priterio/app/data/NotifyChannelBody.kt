/*
 * Serializable body carrying one notifyChannel string, encoded under that property name as key.
 */
package com.priterio.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NotifyChannelBody(val notifyChannel: String)
