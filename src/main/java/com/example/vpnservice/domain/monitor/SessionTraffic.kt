package com.example.vpnservice.domain.monitor

/**
 * Accumulates traffic over a session from cumulative counter snapshots.
 *
 * When a new reading is lower than the last one (the counter was reset) it is
 * treated as a fresh count from zero instead of a negative delta.
 * Immutable: each snapshot yields a new instance.
 */
data class SessionTraffic(
    val downloadBytes: Long = 0,
    val uploadBytes: Long = 0,
    private val lastDownloadTotal: Long? = null,
    private val lastUploadTotal: Long? = null,
) {
    /** Folds in one cumulative-total snapshot and returns the updated session. */
    fun next(downloadTotal: Long, uploadTotal: Long) = SessionTraffic(
        downloadBytes = downloadBytes + grownBy(lastDownloadTotal, downloadTotal),
        uploadBytes = uploadBytes + grownBy(lastUploadTotal, uploadTotal),
        lastDownloadTotal = downloadTotal.coerceAtLeast(0),
        lastUploadTotal = uploadTotal.coerceAtLeast(0),
    )

    /**
     * The amount to add given the last snapshot and the current one: the delta
     * normally, the full current value at start or after a counter reset.
     */
    private fun grownBy(last: Long?, total: Long): Long {
        // Negative readings are treated as zero, so totals never shrink.
        val current = total.coerceAtLeast(0)
        // After a reset, 500 then 120 adds 120, not -380; the first reading counts in full.
        return if (last == null || current < last) current else current - last
    }
}
