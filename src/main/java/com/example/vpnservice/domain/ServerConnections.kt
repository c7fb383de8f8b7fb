package com.example.vpnservice.domain

/**
 * Connection statistics for a single server profile.
 *
 * @property connects number of times a connection was established on this server.
 * @property firstAtMs timestamp of the first connection, in epoch millis.
 * @property lastAtMs timestamp of the most recent connection, in epoch millis.
 * @property totalMs cumulative duration of all sessions on this server, in millis.
 */
data class ServerConnections(
    val key: String,
    val connects: Int,
    val firstAtMs: Long,
    val lastAtMs: Long,
    val totalMs: Long,
)
