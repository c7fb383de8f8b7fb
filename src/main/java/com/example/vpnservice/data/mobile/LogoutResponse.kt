/*
 * Logout result; absent fields decode as success true and zero revoked_sessions.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogoutResponse(
    val success: Boolean = true,
    @SerialName("revoked_sessions")
    val revokedSessions: Int = 0
)
