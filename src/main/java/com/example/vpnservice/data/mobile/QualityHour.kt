package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/** All of a client's probe cells for one hour. */
@Serializable
data class QualityHour(
    val ip4: String = "",
    val ip6: String = "",
    val cells: Map<String, QualityCell> = emptyMap(),
)
