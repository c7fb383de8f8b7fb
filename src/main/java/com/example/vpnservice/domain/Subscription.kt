package com.example.vpnservice.domain

/**
 * A parsed subscription: the raw body ([rawBase64]) plus its recognized proxy [nodes].
 *
 * @param rawBase64 Raw subscription body.
 */
data class Subscription(
    val rawBase64: String,
    val nodes: List<ProxyNode>
)
