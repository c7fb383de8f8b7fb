package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A signed-in session of the account; [current] marks this device's own. */
@Serializable
data class DeviceSession(
    val id: String,
    val current: Boolean = false,
    val platform: String? = null,
    @SerialName("device_name") val deviceName: String? = null,
)
