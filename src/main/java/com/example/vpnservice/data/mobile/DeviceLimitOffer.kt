package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** The account's VPN device limit and the price of raising it; all defaulted. */
@Serializable
data class DeviceLimitOffer(
    val limit: Int = 0,
    val price: Double? = null,
)
