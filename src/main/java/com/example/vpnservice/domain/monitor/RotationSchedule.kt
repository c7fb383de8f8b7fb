package com.example.vpnservice.domain.monitor

/**
 * Schedules the rotating pool test of known servers:
 *
 * - a healthy pool (>= [MIN_POOL] known) is re-tested every [retestMs] (10 min);
 * - a *small* pool is re-tested quickly at first ([smallPoolInitialMs], 1 min)
 *   and the gap doubles while the pool stays small, up to [retestMs]. The streak
 *   resets the moment the pool reaches [MIN_POOL] again.
 *
 * Hop-failure doubling: when a small pool was shrunk by a failed switch-hop, the
 * wait starts at [retestMs] and doubles per consecutive such test, up to
 * [hopFailedMaxMs] (1 hour by default). A test not preceded by a failed hop
 * resets that streak.
 *
 * When constrained, the test runs at most once per [retestMs], regardless of
 * pool size.
 */
class RotationSchedule(
    private val retestMs: Long = 10 * 60_000L,
    private val smallPoolInitialMs: Long = 60_000L,
    private val hopFailedMaxMs: Long = 60 * 60_000L,
) {
    private var testedAtMs: Long? = null
    /** Consecutive small-pool tests since the pool last reached [MIN_POOL]. */
    private var smallStreak = 0
    /** True once the current pool was shrunk by a failed switch-hop since the last test. */
    private var shrunkByHops = false
    /** Consecutive tests that were preceded by a failed hop. */
    private var hopFailedStreak = 0

    /** Whether a pool test is due. [poolSize] is the known (recently-working) count. */
    fun isDue(nowMs: Long, poolSize: Int, constrained: Boolean): Boolean {
        // With no test recorded yet, a test is always due, whatever the pool size or constraint.
        val last = testedAtMs ?: return true
        val base = when {
            poolSize >= MIN_POOL -> retestMs
            shrunkByHops -> hopFailedWaitMs()
            else -> smallPoolWaitMs()
        }
        // Constraint only lengthens the wait: a 1-minute small-pool wait becomes 10 minutes, a
        // 40-minute hop wait stays 40.
        val wait = if (constrained) maxOf(base, retestMs) else base
        return nowMs - last >= wait
    }

    /** Records that a pool test finished with [poolSize] known servers. */
    fun onTested(nowMs: Long, poolSize: Int) {
        testedAtMs = nowMs
        smallStreak = if (poolSize >= MIN_POOL) 0 else smallStreak + 1
        // The streak survives only while every test is preceded by a failed hop; one clean test
        // resets it.
        if (!shrunkByHops) hopFailedStreak = 0 // no failed hop since the last test
        shrunkByHops = false
    }

    /**
     * Records a failed switch-hop. Counts at most once per test cycle, and only
     * while the pool is small and a test has already run.
     */
    fun onHopFailed(poolSize: Int) {
        // Counts at most once per test cycle, so several failed hops before the next test raise
        // the streak by one.
        if (poolSize < MIN_POOL && !shrunkByHops && testedAtMs != null) {
            shrunkByHops = true
            hopFailedStreak++
        }
    }

    private fun smallPoolWaitMs(): Long = doubled(smallPoolInitialMs, smallStreak, retestMs)

    /**
     * The cap is at least retestMs, so a smaller hopFailedMaxMs cannot cut the wait below the
     * normal retest gap.
     */
    private fun hopFailedWaitMs(): Long =
        doubled(retestMs, hopFailedStreak, maxOf(hopFailedMaxMs, retestMs))

    /** [initial] doubled per extra streak step, capped so it never exceeds [max]. */
    private fun doubled(initial: Long, streak: Int, max: Long): Long {
        var wait = initial
        // Streak 0 and 1 both give the initial wait; streak 3 with 1-minute initial gives 4
        // minutes.
        repeat((streak - 1).coerceAtLeast(0)) {
            // Stops doubling once the cap is reached, which also keeps a long streak from
            // overflowing.
            if (wait >= max) return max
            wait *= 2
        }
        return wait.coerceAtMost(max)
    }

    companion object {
        /** Below this many known servers the test runs more often. */
        const val MIN_POOL = 2
    }
}
