/*
 * Serializable quality records keyed by node and by network; both totals are recomputed on each
 * read rather than stored.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
data class QualityLedger(
    val nodes: Map<String, QualityNode> = emptyMap(),
    val networks: Map<String, QualityNetwork> = emptyMap(),
) {
    /**
     * Adds up every cell's n across all networks and hours.
     */
    val tests: Int get() = networks.values.sumOf { n -> n.hours.values.sumOf { h -> h.cells.values.sumOf { it.n } } }
    val cells: Int get() = networks.values.sumOf { n -> n.hours.values.sumOf { it.cells.size } }
}
