package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * Тело запроса на оплату: только months + method, без суммы.
 */
@Serializable
data class PaymentRequest(
    val months: Int,
    val method: String
)
