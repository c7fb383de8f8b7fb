package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Account read model returned by the mobile API.
 */
@Serializable
data class Account(
    @SerialName("telegram_id") val telegramId: String,
    val username: String? = null,
    val balance: Double = 0.0,
    val subscription: SubscriptionInfo = SubscriptionInfo(),
    @SerialName("support_unread") val supportUnread: Int = 0,
)
