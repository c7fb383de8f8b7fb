/*
 * Serializable hourly record, keyed by string to QualityCell values; ip4 and ip6 default to empty,
 * so input may omit them.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class QualityReportHour(
    val h: Long,
    val ip4: String = "",
    val ip6: String = "",
    val ping: Map<String, QualityCell>,
)
