/*
 * Records one switch to toKey; the from fields are nullable, so a switch may have no source.
 */
package com.example.vpnservice.domain.monitor

data class SwitchEvent(
    val fromKey: String?,
    val toKey: String,
    val fromName: String?,
    val toName: String,
    val reason: SwitchReason,
    val atMs: Long
)
