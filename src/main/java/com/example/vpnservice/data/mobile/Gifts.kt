package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * Gift list
 */
@Serializable
data class Gifts(
    val plans: List<Plan> = emptyList(),
    val gifts: List<GiftCode> = emptyList()
)
