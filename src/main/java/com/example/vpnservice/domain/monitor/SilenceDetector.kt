package com.example.vpnservice.domain.monitor

/**
 * Flags a tunnel as silent when enough uploaded bytes have gone unanswered
 * (no download at all) for at least [silenceMs], looking back at most [windowMs].
 */
class SilenceDetector(
    private val silenceMs: Long = 1_000,
    private val minUploadBytes: Long = 500,
    private val windowMs: Long = 3_000
) {

    /**
     * Previous sample; deltas are computed against it, and null means the next sample only primes
     * the baseline.
     */
    private var last: TrafficSample? = null

    // Upload bursts not yet followed by any download: (timestamp, bytes sent)
    private val unanswered = ArrayDeque<Pair<Long, Long>>()

    /**
     * Returns true at most once per silence episode, since a positive result clears the pending
     * bursts.
     */
    fun add(sample: TrafficSample): Boolean {
        val prev = last
        last = sample
        if (prev == null) return false

        // Counters went backwards (e.g. the tunnel restarted): start over from this sample
        if (sample.uploadTotalBytes < prev.uploadTotalBytes ||
            sample.downloadTotalBytes < prev.downloadTotalBytes
        ) {
            reset()
            // Reassigned because reset() clears it; this sample becomes the new baseline.
            last = sample
            return false
        }

        val up = sample.uploadTotalBytes - prev.uploadTotalBytes
        val down = sample.downloadTotalBytes - prev.downloadTotalBytes

        // Any download at all counts as an answer and discards every pending burst.
        if (down > 0) {
            unanswered.clear()
            return false
        }

        if (up > 0) unanswered += sample.atMs to up
        // Bursts older than windowMs are dropped, e.g. at 5000 with window 3000 a burst at 1500
        // goes.
        while (unanswered.isNotEmpty() && sample.atMs - unanswered.first().first > windowMs) {
            unanswered.removeFirst()
        }

        // Only bursts at least silenceMs old count, so a fresh burst cannot trigger on its own.
        val within = unanswered.filter { sample.atMs - it.first >= silenceMs }
        val uploadSum = within.sumOf { it.second }
        // Unknown connection count is treated as having active flows
        val hasFlows = sample.activeConnections?.let { it > 0 } ?: true
        return if (uploadSum >= minUploadBytes && hasFlows) {
            unanswered.clear()
            true
        } else {
            false
        }
    }

    fun reset() {
        last = null
        unanswered.clear()
    }
}
