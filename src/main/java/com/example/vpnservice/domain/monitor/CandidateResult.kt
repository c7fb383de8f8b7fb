/*
 * Carries one candidate's key, optional latency and a last-resort flag that defaults to false.
 */
package com.example.vpnservice.domain.monitor

data class CandidateResult(
    val key: String,
    val latencyMs: Long?,
    val lastResort: Boolean = false,
)
