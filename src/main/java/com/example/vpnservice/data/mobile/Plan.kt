package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** A subscription or gift plan on sale: [months] is what a payment for it passes. */
@Serializable
data class Plan(
    val months: Int,
    val price: Double = 0.0,
)
