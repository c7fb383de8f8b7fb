/*
 * Serializable auth reply: required tokens plus optional raw account JSON, null when absent.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AuthResponse(
    val tokens: AuthTokens,
    val account: JsonElement? = null
)
