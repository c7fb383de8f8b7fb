/*
 * Serializable payment link; the payment_id and payment_url keys map to camelCase fields, and only
 * months and paymentUrl must be present when decoding.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentLink(
    @SerialName("payment_id") val paymentId: String? = null,
    val months: Int,
    val amount: Double? = null,
    val currency: String? = null,
    @SerialName("payment_url") val paymentUrl: String,
)
