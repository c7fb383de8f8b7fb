package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * A device that fetched the subscription, identified by its [hwid]; [os] and [model] are what
 * it reported (see [SubscriptionDeviceHeaders]).
 */
@Serializable
data class VpnDevice(
    val hwid: String,
    val os: String? = null,
    val model: String? = null,
)
