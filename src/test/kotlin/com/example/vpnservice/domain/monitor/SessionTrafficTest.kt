/*
 * Chains next over cumulative readings: download 100 + 400 + 120 after the reset + 0 for the
 * negative gives 620; upload 10 + 20 + 5 gives 35.
 */
package com.example.vpnservice.domain.monitor

import kotlin.test.Test
import kotlin.test.assertEquals

class SessionTrafficTest {
    @Test
    fun `traffic adds counter growth, and a reset or negative counter starts again from zero`() {
        val t = SessionTraffic().next(100, 10).next(500, 30).next(120, 5).next(-1, 5)
        assertEquals(620L to 35L, t.downloadBytes to t.uploadBytes)
    }
}
