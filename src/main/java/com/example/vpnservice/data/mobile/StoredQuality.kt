/*
 * Serializable quality-tracking record: optional session id, ledger, pending report and last send
 * time, each with a default so an empty instance is valid.
 */
package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredQuality(
    val sessionId: String? = null,
    val ledger: QualityLedger = QualityLedger(),
    val pending: PendingQualityReport? = null,
    val lastSentAtMs: Long? = null,
)
