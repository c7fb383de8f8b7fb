/*
 * Serializable result read from snake_case JSON; only days_added is required, the balance defaults
 * to 0.0 and the expiry text defaults to null.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExchangeResult(
    @SerialName("days_added") val daysAdded: Int,
    @SerialName("new_balance") val newBalance: Double = 0.0,
    @SerialName("expires_at_text") val expiresAtText: String? = null
)
