/*
 * Serializable reply with a success flag defaulting true and optional message.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class MessageResponse(
    val success: Boolean = true,
    val message: String? = null,
)
