package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * sessionId has no default, so decoding fails when it is absent.
 */
@Serializable
internal data class StoredSubscriptionLinks(
    val links: SubscriptionLinks,
    /**
     * Session id that these links belong to.
     */
    val sessionId: String,
)
