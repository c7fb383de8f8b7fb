package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The installation that signs in, sent with register, login and token login. */
@Serializable
data class DeviceInfo(
    @SerialName("device_id") val deviceId: String,
    val platform: String,
    @SerialName("app_version") val appVersion: String? = null,
    @SerialName("device_name") val deviceName: String? = null,
)
