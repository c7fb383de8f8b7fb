package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** Body of a payment that needs nothing but the method, such as the device limit. */
@Serializable
data class PaymentMethodRequest(
    val method: String,
)
