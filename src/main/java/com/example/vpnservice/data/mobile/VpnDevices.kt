/*
 * Pairs a device-limit offer, read from JSON key device_limit, with the device list.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to a default offer and an empty list.
 */
@Serializable
data class VpnDevices(
    @SerialName("device_limit")
    val deviceLimit: DeviceLimitOffer = DeviceLimitOffer(),
    val devices: List<VpnDevice> = emptyList(),
)
