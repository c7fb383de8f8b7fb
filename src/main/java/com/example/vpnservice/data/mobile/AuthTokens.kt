package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Token pair of a session. [expiresIn] is the access token's lifetime in seconds; a missing
 * [sessionId] keeps the stored one (see [AuthTokenStore.save]).
 */
@Serializable
data class AuthTokens(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("expires_in") val expiresIn: Long,
)
