package com.example.vpnservice.domain.monitor

/**
 * Rate-limits server searches. A search that found nothing doubles the wait
 * (initial → max); [reset] restores it. Time is passed in by the caller.
 */
class SearchBackoff(
    private val initialMs: Long = 60_000L,
    private val maxMs: Long = 15 * 60_000L,
) {
    private var waitMs = initialMs
    /**
     * MIN_VALUE lets the first search through at any time, including negative clock values.
     */
    private var nextAllowedAtMs = Long.MIN_VALUE

    fun canSearch(nowMs: Long): Boolean = nowMs >= nextAllowedAtMs

    /** A search was attempted and found nothing — wait before the next one, and grow. */
    fun onSearchFailed(nowMs: Long) {
        // The current wait is applied before it grows: 1, 2, 4 minutes... up to 15.
        nextAllowedAtMs = nowMs + waitMs
        waitMs = (waitMs * 2).coerceAtMost(maxMs)
    }

    /** Searching is allowed again right away, with the initial wait. */
    fun reset() {
        waitMs = initialMs
        nextAllowedAtMs = Long.MIN_VALUE
    }
}
