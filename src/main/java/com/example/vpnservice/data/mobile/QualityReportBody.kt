/*
 * Holds a serializable quality report: header fields plus string-keyed maps of node and network
 * entries.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing client, model or os becomes an empty string, while every other field is
 * required.
 */
@Serializable
data class QualityReportBody(
    val v: Int,
    val id: String,
    val to: Long,
    val client: String = "",
    val model: String = "",
    val os: String = "",
    val nodes: Map<String, QualityNode>,
    val networks: Map<String, QualityReportNetwork>
)
