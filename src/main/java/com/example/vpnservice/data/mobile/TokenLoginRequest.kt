package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** Sign-in with a one-time login token instead of a password. */
@Serializable
data class TokenLoginRequest(
    val token: String,
    val device: DeviceInfo,
)
