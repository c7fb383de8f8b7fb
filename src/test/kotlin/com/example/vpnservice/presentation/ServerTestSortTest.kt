/*
 * Checks the row order sortedIndices gives from a row count and a result list that may be shorter
 * than it.
 */
package com.example.vpnservice.presentation

import kotlin.test.Test
import kotlin.test.assertEquals

class ServerTestSortTest {
    private fun tcp(ms: Long, status: ServerTestStatus = ServerTestStatus.Success) =
        ServerTestInfo(tcpPingMs = ms, status = status)

    @Test
    fun `proxy results come first, then TCP-only results, then running tests, then the rest`() {
        // Proxy 200 beats 900 (5, 3), TCP 3 beats 5 (4, 2), then come the running 1, the failed 0
        // and the missing 6.
        val tests = listOf(
            ServerTestInfo(status = ServerTestStatus.Failed),
            tcp(5, ServerTestStatus.Testing),
            tcp(5),
            ServerTestInfo(tcpPingMs = 1, proxyLatencyMs = 900, status = ServerTestStatus.Success),
            tcp(3),
            ServerTestInfo(proxyLatencyMs = 200, status = ServerTestStatus.Success),
        )

        // Index 6 has no entry at all; ties keep list order.
        assertEquals(listOf(5, 3, 4, 2, 1, 0, 6), ServerTestSort.sortedIndices(7, tests))
    }

    @Test
    fun `with nothing finished the list order stays, even for running tests with a ping`() {
        // There are only running and failed rows, so the pings are ignored.
        val tests = listOf(tcp(50, ServerTestStatus.Testing), tcp(5, ServerTestStatus.Testing), tcp(1, ServerTestStatus.Failed))

        assertEquals(listOf(0, 1, 2), ServerTestSort.sortedIndices(3, tests))
    }
}
