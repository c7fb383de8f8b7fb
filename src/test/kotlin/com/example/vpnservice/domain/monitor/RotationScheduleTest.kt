/*
 * Checks the wait RotationSchedule imposes between pool retests: isDue judges the time since the
 * last onTested against the current pool size and the constrained flag, and onHopFailed lengthens
 * that wait.
 */
package com.example.vpnservice.domain.monitor

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class RotationScheduleTest {
    /** Due exactly [waitMs] after [fromMs], and not a millisecond before. */
    private fun RotationSchedule.assertWait(fromMs: Long, waitMs: Long, poolSize: Int = 1, constrained: Boolean = false) {
        assertFalse(isDue(fromMs + waitMs - 1, poolSize, constrained), "due before $waitMs ms")
        assertTrue(isDue(fromMs + waitMs, poolSize, constrained), "not due after $waitMs ms")
    }

    @Test
    fun `a small pool is retested sooner, the gap doubling while it stays small`() {
        val r = RotationSchedule()
        assertTrue(r.isDue(0, poolSize = 0, constrained = true))
        r.onTested(0, poolSize = 1)
        // A pool of one waits 60 s, but 600 s when constrained or once the pool holds two.
        r.assertWait(0, 60_000)
        r.assertWait(0, 600_000, constrained = true)
        r.assertWait(0, 600_000, poolSize = 2)
        r.onTested(60_000, poolSize = 1)
        r.assertWait(60_000, 120_000)
    }

    @Test
    fun `failed hops lengthen the wait, counted once a cycle, until a test without one`() {
        val r = RotationSchedule()
        r.onTested(0, poolSize = 1)
        // Two failures in one cycle count once, giving 600 s.
        r.onHopFailed(poolSize = 1)
        r.onHopFailed(poolSize = 1)
        r.assertWait(0, 600_000)
        r.onTested(600_000, poolSize = 1)
        r.onHopFailed(poolSize = 1)
        r.assertWait(600_000, 1_200_000)
        r.onTested(1_800_000, poolSize = 1)
        // The second test at the same time closes a cycle with no failures, so the next failure
        // starts over at 600 s.
        r.onTested(1_800_000, poolSize = 1)
        r.onHopFailed(poolSize = 1)
        r.assertWait(1_800_000, 600_000)
    }
}
