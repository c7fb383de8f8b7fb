package com.example.vpnservice.data.mobile

import kotlinx.serialization.Serializable

/**
 * Results of one node on one network in one hour: [n] attempts, [fail] of them without a
 * latency, and the others counted in [b] by latency bucket. `b[i]` counts latencies up to
 * [QUALITY_BUCKET_BOUNDS]`[i]` ms (and above the bound before it); the last entry counts the
 * latencies above the last bound.
 */
@Serializable
data class QualityCell(
    val n: Int = 0,
    val fail: Int = 0,
    val b: List<Int> = List(QUALITY_BUCKET_BOUNDS.size + 1) { 0 },
) {
    /** This cell with one more attempt; a null [latencyMs] is a failed one. */
    operator fun plus(latencyMs: Long?): QualityCell {
        // A failure counts in n and fail but in no bucket.
        if (latencyMs == null) return copy(n = n + 1, fail = fail + 1)
        // A latency equal to a bound goes in that bound's bucket. Above every bound, indexOfFirst
        // gives -1, which maps to the last entry.
        val bucket = QUALITY_BUCKET_BOUNDS.indexOfFirst { latencyMs <= it }
            .let { if (it < 0) QUALITY_BUCKET_BOUNDS.size else it }
        // b is rebuilt at full length, so a shorter stored list is padded with zeros.
        return copy(
            n = n + 1,
            b = List(QUALITY_BUCKET_BOUNDS.size + 1) { i -> b.getOrElse(i) { 0 } + if (i == bucket) 1 else 0 },
        )
    }
}
