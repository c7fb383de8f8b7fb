/*
 * One reading of running byte totals, which SilenceDetector differences between samples; a null
 * connection count is treated as having flows.
 */
package com.example.vpnservice.domain.monitor

data class TrafficSample(
    val atMs: Long,
    val uploadTotalBytes: Long,
    val downloadTotalBytes: Long,
    val activeConnections: Int?
)
