/*
 * Serializable wrapper for a list of ServerEntry items; a missing field decodes as zero, false or
 * an empty list.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class ServerList(
    val total: Int = 0,
    val locked: Boolean = false,
    val servers: List<ServerEntry> = emptyList(),
)
