/*
 * Serializable record of one network: its kind, operator and hour entries keyed by Long.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class QualityNetwork(
    val kind: String,
    val operator: String = "",
    val hours: Map<Long, QualityHour> = emptyMap(),
)
