package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Referral information. */
@Serializable
data class Referrals(
    val code: String? = null,
    @SerialName("bot_link") val botLink: String? = null,
    @SerialName("site_link") val siteLink: String? = null,
    /** Referral percent (default 15). */
    val percent: Double = 15.0,
    val total: Int = 0,
    val active: Int = 0,
    val inactive: Int = 0,
    val balance: Double = 0.0,
    @SerialName("exchange_days") val exchangeDays: Int = 0,
)
