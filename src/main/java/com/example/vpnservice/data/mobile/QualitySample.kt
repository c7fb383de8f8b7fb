package com.example.vpnservice.data.mobile

/**
 * One quality measurement of a network against a node.
 */
data class QualitySample(
    val networkId: String,
    val kind: String,
    val operator: String,
    val ip4: String,
    val ip6: String,
    val node: QualityNode,
    /** Measured latency in milliseconds; may be null. */
    val latencyMs: Long?,
    val atMs: Long,
)
