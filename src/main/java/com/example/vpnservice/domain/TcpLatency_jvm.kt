package com.example.vpnservice.domain

import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Measures the time to open a TCP connection to [host]:[port] as a rough node-latency estimate,
 * in milliseconds, or `null` if the endpoint is unreachable within [timeoutMs].
 *
 * The probe uses plain sockets on the IO dispatcher; it does not open a tunnel.
 */
internal suspend fun tcpConnectLatencyMs(host: String, port: Int, timeoutMs: Long): Long? =
    withContext(Dispatchers.IO) {
        try {
            // Timing covers DNS resolution too, since InetSocketAddress resolves the host before
            // connecting.
            val start = System.currentTimeMillis()
            // use closes the socket once the handshake completes; only connect time is measured.
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs.toInt())
            }
            System.currentTimeMillis() - start
        } catch (_: Exception) {
            // Any failure, including timeout, unresolved host or refusal, reads as unreachable
            // rather than an error.
            null
        }
    }
