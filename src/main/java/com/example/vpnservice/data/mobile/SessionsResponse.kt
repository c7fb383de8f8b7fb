/*
 * Holds the decoded device sessions, and a missing sessions field decodes as an empty list.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class SessionsResponse(
    val sessions: List<DeviceSession> = emptyList(),
)
