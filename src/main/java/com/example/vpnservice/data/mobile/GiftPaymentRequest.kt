package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * Gift purchase request
 */
@Serializable
data class GiftPaymentRequest(
    val months: Int,
    val method: String,
)
