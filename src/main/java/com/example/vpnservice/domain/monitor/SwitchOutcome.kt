package com.example.vpnservice.domain.monitor

/**
 * Result of one switch attempt, identified by seq; dropped is false unless set.
 */
data class SwitchOutcome(
    val seq: Long,
    val requestedKey: String?,
    val runningKey: String?,
    val success: Boolean,
    val origin: SwitchOrigin,
    val dropped: Boolean = false
)
