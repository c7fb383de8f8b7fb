/*
 * Serializable response carrying an optional subscription URL.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing field decodes as null through its default.
 */
@Serializable
data class ChangeKeyResponse(
    @SerialName("subscription_url") val subscriptionUrl: String? = null
)
