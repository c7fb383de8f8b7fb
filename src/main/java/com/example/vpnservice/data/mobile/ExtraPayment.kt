package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payment link of a purchase beside the subscription (device limit, gift). Unlike [PaymentLink]
 * it carries no months, which the device limit does not have; paymentUrl is required.
 */
@Serializable
data class ExtraPayment(
    @SerialName("payment_id") val paymentId: String? = null,
    val amount: Double? = null,
    val currency: String? = null,
    @SerialName("payment_url") val paymentUrl: String,
)
