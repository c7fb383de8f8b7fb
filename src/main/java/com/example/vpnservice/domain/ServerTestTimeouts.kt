package com.example.vpnservice.domain

/**
 * Shared timeout budgets for server probes.
 */
object ServerTestTimeouts {
    /** Direct TCP:port probe. */
    const val TCP_MS = 1500L

    /** Full-proxy check through the running tunnel. */
    const val VPN_PROXY_MS = 5000L

    /** First full-proxy check attempt. */
    const val VPN_PROXY_FIRST_ATTEMPT_MS = 2500L
}
