/*
 * Serializable server record; protocol and url decode as null when the input omits them.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class ServerEntry(
    val id: String,
    val name: String,
    val protocol: String? = null,
    val url: String? = null,
)
