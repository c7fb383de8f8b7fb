/*
 * Holds a subscription's main URL and per-app entries, plus optional fallback copies, for
 * kotlinx.serialization.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only url is required; absent fallback_url and fallback_apps become null, absent apps an empty
 * map, and app values may be null.
 */
@Serializable
data class SubscriptionLinks(
    val url: String,
    @SerialName("fallback_url") val fallbackUrl: String? = null,
    val apps: Map<String, String?> = emptyMap(),
    @SerialName("fallback_apps") val fallbackApps: Map<String, String?>? = null
)
