/*
 * Logout payload with one flag, serialized under the key all_devices.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(
    @SerialName("all_devices")
    val allDevices: Boolean
)
