/*
 * Holds one server's TCP ping, proxy latency, test status and error message.
 */
package com.example.vpnservice.presentation

data class ServerTestInfo(
    val tcpPingMs: Long? = null,
    val proxyLatencyMs: Long? = null,
    val status: ServerTestStatus = ServerTestStatus.Pending,
    val error: String? = null,
)
