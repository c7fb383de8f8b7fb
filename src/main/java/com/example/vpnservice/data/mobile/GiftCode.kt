package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** A gift code the user bought, good for [months] of subscription. */
@Serializable
data class GiftCode(
    val code: String,
    val months: Int = 0,
)
