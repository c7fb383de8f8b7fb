package com.example.vpnservice.domain.monitor

/** Maximum number of switch events kept in the history (newest last). */
const val MAX_SWITCHES = 10

/** Immutable state of the whole monitoring system. */
data class MonitorSnapshot(
    val serverKey: String? = null,
    val health: TunnelHealth = TunnelHealth.Unknown,
    val latencyMs: Long? = null,
    val isProbing: Boolean = false,
    val lastProbeAtMs: Long? = null,
    val consecutiveFailures: Int = 0,
    /** Latest speed-test result, Mbps. */
    val speedMbps: Double? = null,
    val speedTestedAtMs: Long? = null,
    /** True while a speed test is running. */
    val isSpeedTesting: Boolean = false,
    /** The last speed test failed. */
    val speedTestFailed: Boolean = false,
    /** True while servers are being checked. */
    val isCheckingServers: Boolean = false,
    /** The single most recent switch event. */
    val lastSwitch: SwitchEvent? = null,
    /** Recent switch history, capped at [MAX_SWITCHES]. */
    val switches: List<SwitchEvent> = emptyList(),
    /** Whether automatic server switching is allowed at all. */
    val autoSwitchEnabled: Boolean = true,
    /** A switch is needed but no working alternative is known. */
    val noWorkingAlternative: Boolean = false,
    /** The device itself has no internet. */
    val noInternet: Boolean = false,
    /** Working candidate servers: serverKey to latency (ms). */
    val workingCandidates: Map<String, Long> = emptyMap(),
)
