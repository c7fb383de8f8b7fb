/*
 * Feeds samples of time, upload, download and open connections into a fresh SilenceDetector per
 * case and checks which add calls return true.
 */
package com.example.vpnservice.domain.monitor

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class SilenceDetectorTest {
    private fun SilenceDetector.feed(vararg samples: TrafficSample) = samples.map { add(it) }

    private fun at(ms: Long, up: Long, down: Long = 0, connections: Int? = null) =
        TrafficSample(ms, up, down, connections)

    @Test
    fun `upload left unanswered for the silence time is flagged once`() {
        // Upload grows at 100 ms and nothing comes down by 1_100 ms, a second later, so that
        // sample flags; the next one does not.
        val flags = SilenceDetector().feed(at(0, 0), at(100, 600), at(1_100, 600), at(1_200, 600))
        assertEquals(listOf(false, false, true, false), flags)
    }

    @Test
    fun `a download, a counter reset, no open flows or an aged burst is no silence`() {
        // In order: a download reply, upload falling from 600 to 10, zero open connections, and a
        // sample 3.1 s after the burst.
        val cases = listOf(
            listOf(at(0, 0), at(100, 600), at(500, 600, down = 10), at(1_100, 600, down = 10)),
            listOf(at(0, 0), at(100, 600), at(200, 10), at(1_100, 10)),
            listOf(at(0, 0, connections = 0), at(100, 600, connections = 0), at(1_100, 600, connections = 0)),
            listOf(at(0, 0), at(100, 600), at(3_200, 600)),
        )
        for (samples in cases) {
            assertFalse(true in SilenceDetector().feed(*samples.toTypedArray()), samples.toString())
        }
    }
}
