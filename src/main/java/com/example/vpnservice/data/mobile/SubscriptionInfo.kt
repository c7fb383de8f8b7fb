package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * State of the account's VPN subscription. Every field has a default, so an absent subscription
 * reads as inactive; [secondsLeft] counts from the moment of the fetch.
 */
@Serializable
data class SubscriptionInfo(
    val active: Boolean = false,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("is_trial") val isTrial: Boolean = false,
    @SerialName("seconds_left") val secondsLeft: Long? = null,
)
