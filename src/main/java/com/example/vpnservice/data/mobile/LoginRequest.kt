/*
 * Login payload carrying the login and password plus a nested DeviceInfo object.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val login: String,
    val password: String,
    val device: DeviceInfo
)
