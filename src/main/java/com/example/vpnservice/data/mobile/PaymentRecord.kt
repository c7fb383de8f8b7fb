package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One entry of the payment history, with the fields of the [PaymentLink] that started it. */
@Serializable
data class PaymentRecord(
    @SerialName("payment_id") val paymentId: String? = null,
    val months: Int = 0,
    val amount: Double? = null,
    val currency: String? = null,
)
