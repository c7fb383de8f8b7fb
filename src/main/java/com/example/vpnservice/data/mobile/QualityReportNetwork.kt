/*
 * Serializable network record holding a list of QualityReportHour entries; operator defaults to
 * empty, so input may omit it.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class QualityReportNetwork(
    val kind: String,
    val operator: String = "",
    val hours: List<QualityReportHour>,
)
