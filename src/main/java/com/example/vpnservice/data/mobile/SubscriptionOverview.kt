/*
 * Groups the current subscription, a list of plans and an optional discount string; every field
 * has a default, so a payload missing any of these keys still decodes.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionOverview(
    val subscription: SubscriptionInfo = SubscriptionInfo(),
    val plans: List<Plan> = emptyList(),
    val discount: String? = null,
)
