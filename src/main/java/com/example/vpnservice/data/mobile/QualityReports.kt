package com.example.vpnservice.data.mobile

import kotlin.math.abs

/** Latency histogram bucket upper bounds, in milliseconds. */
internal val QUALITY_BUCKET_BOUNDS: LongArray = longArrayOf(100L, 200L, 400L, 800L, 1500L)

/** How long after the last success an attempt still counts as a quality test. */
internal const val QUALITY_PROOF_WINDOW_MS: Long = 60_000L

/** Whether one attempt counts as a quality test. */
internal fun qualityTestCounts(
    validated: Boolean,
    latencyMs: Long?,
    lastSuccessAtMs: Long?,
    atMs: Long,
): Boolean = validated ||
    latencyMs != null ||
    (lastSuccessAtMs != null && abs(atMs - lastSuccessAtMs) <= QUALITY_PROOF_WINDOW_MS)
