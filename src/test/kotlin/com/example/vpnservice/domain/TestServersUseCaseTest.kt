/*
 * Checks TestServersUseCase, which rates servers by a TCP probe and, when a ProxyConnectionTester
 * is given, by proxy latency, and reports a ServerTestInfo for each index through a callback.
 * Fakes replace the network: FakeTester records each call's name and timeout and answers by name,
 * and probe fails only for down.example.com. The cases show a quick pass with a 2,500 ms timeout
 * and a retry with 5,000 ms, early stops that mark untested servers SKIPPED, servers whose names
 * end in 🔥 tried first, parallel mode when precise is false, and the choice of the best result.
 */
package com.example.vpnservice.domain

import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus
import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class TestServersUseCaseTest {
    private val parser = SubscriptionParser()

    /**
     * Spaces are percent-encoded so the name survives the link; !! ends the case if the parser
     * rejects the link.
     */
    private fun vless(name: String, host: String = "srv.example.com", port: Int = 443) =
        parser.parseLink("vless://id@$host:$port#${name.replace(" ", "%20")}")!!

    private fun hysteria(name: String) = parser.parseLink("hy2://pw@hy.example.com:443#$name")!!

    /** Proxy tester that passes the named nodes, [slow] ones only with the full timeout. */
    private class FakeTester(val working: Set<String>, val slow: Set<String> = emptySet()) : ProxyConnectionTester {
        /**
         * The order and timeouts of these calls are what several cases compare.
         */
        val calls = mutableListOf<Pair<String, Long>>()
        override suspend fun measureProxyLatency(node: ProxyNode, timeoutMs: Long): Long? {
            calls += node.name to timeoutMs
            return when {
                // A slow node fails any timeout under 5,000 ms and then passes at 400 ms, so it
                // fails the 2,500 ms quick pass and succeeds on its retry.
                node.name in slow -> if (timeoutMs >= 5_000L) 400L else null
                node.name in working -> 100L
                else -> null
            }
        }
    }

    /** Probe that answers for every host but "down.example.com". */
    private val probe: suspend (String, Int, Long) -> Long? = { host, _, _ -> if (host == "down.example.com") null else 7L }

    /**
     * testAll gets one "{}" config per node, since node and config counts must match. Results and
     * texts are changed under synchronized, so the outcome does not depend on which thread each
     * callback comes from.
     */
    private fun runTests(
        nodes: List<ProxyNode>,
        tester: ProxyConnectionTester?,
        useCase: TestServersUseCase = TestServersUseCase(tcpProbe = probe),
        stopOnceWorking: Boolean = false,
        stopAfterWorking: Int? = null,
        precise: Boolean = true,
        texts: MutableList<String> = mutableListOf(),
        onQuickPassDone: () -> Unit = {},
    ): Map<Int, ServerTestInfo> = runBlocking {
        // A later report for an index replaces an earlier one, so the map ends with each server's
        // last state.
        val results = sortedMapOf<Int, ServerTestInfo>()
        useCase.testAll(
            nodes, nodes.map { "{}" }, tester, { i, info -> synchronized(results) { results[i] = info } },
            onProgressText = { synchronized(texts) { texts += it } },
            stopOnceWorking = stopOnceWorking, stopAfterWorking = stopAfterWorking,
            onQuickPassDone = onQuickPassDone, precise = precise,
        )
        results
    }

    @Test
    fun `servers are tested by TCP connect when no proxy tester is given`() {
        val loopback = InetAddress.getLoopbackAddress()
        ServerSocket(0, 50, loopback).use { open ->
            val closedPort = ServerSocket(0, 50, loopback).use { it.localPort }
            val host = loopback.hostAddress
            val texts = mutableListOf<String>()
            // With no tester and the default use case, the real TCP probe runs against loopback.
            val results = runTests(
                listOf(vless("up", host, open.localPort), vless("down", host, closedPort), hysteria("udp")),
                tester = null, useCase = TestServersUseCase(), texts = texts,
            )
            assertEquals(ServerTestStatus.Success, results[0]!!.status)
            assertNotNull(results[0]!!.tcpPingMs)
            assertEquals(ServerTestInfo(null, null, ServerTestStatus.Failed, TestServersUseCase.TCP_UNREACHABLE), results[1])
            // The Hysteria node gets no TCP probe and stays Pending with TCP_NOT_APPLICABLE.
            assertEquals(ServerTestInfo(null, null, ServerTestStatus.Pending, TestServersUseCase.TCP_NOT_APPLICABLE), results[2])
            assertEquals("TCP ping 3/3...", texts.last())
        }
    }

    @Test
    fun `a working-count limit tests recommended servers first and skips the rest`() {
        // All three would work, but with stopAfterWorking 1 only the 🔥 server is tried, with the
        // quick timeout.
        val tester = FakeTester(working = setOf("plain", "Rec 🔥", "other"))
        var quickPassDone = 0
        val results = runTests(
            listOf(vless("plain"), vless("Rec 🔥"), vless("other")), tester,
            stopAfterWorking = 1, onQuickPassDone = { quickPassDone++ },
        )
        assertEquals(listOf("Rec 🔥" to 2_500L), tester.calls)
        assertEquals(ServerTestInfo(7L, 100L, ServerTestStatus.Success, null), results[1])
        // The untested server gets SKIPPED with no TCP ping either, and onQuickPassDone is still
        // called once.
        assertEquals(ServerTestInfo(null, null, ServerTestStatus.Pending, TestServersUseCase.SKIPPED), results[0])
        assertEquals(ServerTestStatus.Pending, results[2]!!.status)
        assertEquals(1, quickPassDone)
    }

    @Test
    fun `a recommended server that failed the quick pass gets its full retry before an early stop`() {
        // Slow 🔥 fails the quick pass and Fast passes it, yet Slow 🔥 is retried at 5,000 ms before
        // the stop; doneAfterCalls of 3 shows onQuickPassDone came after that retry, and Down is
        // never tried.
        val tester = FakeTester(working = setOf("Fast"), slow = setOf("Slow 🔥"))
        var doneAfterCalls = -1
        val results = runTests(
            listOf(vless("Slow 🔥"), vless("Fast"), vless("Down", host = "down.example.com")), tester,
            stopOnceWorking = true, onQuickPassDone = { doneAfterCalls = tester.calls.size },
        )
        assertEquals(listOf("Slow 🔥" to 2_500L, "Fast" to 2_500L, "Slow 🔥" to 5_000L), tester.calls)
        assertEquals(3, doneAfterCalls)
        assertEquals(ServerTestInfo(7L, 400L, ServerTestStatus.Success, null), results[0])
        assertEquals(ServerTestStatus.Success, results[1]!!.status)
        assertEquals(ServerTestInfo(null, null, ServerTestStatus.Pending, TestServersUseCase.SKIPPED), results[2])
    }

    @Test
    fun `stop once working ends the retries at the first server that passes with the full timeout`() {
        // Both fail the quick pass; A passes on retry, so B is never retried and stays SKIPPED but
        // keeps its 7 ms TCP ping.
        val tester = FakeTester(working = emptySet(), slow = setOf("A", "B"))
        val results = runTests(listOf(vless("A"), vless("B")), tester, stopOnceWorking = true)
        assertEquals(listOf("A" to 2_500L, "B" to 2_500L, "A" to 5_000L), tester.calls)
        assertEquals(ServerTestInfo(7L, 400L, ServerTestStatus.Success, null), results[0])
        assertEquals(ServerTestInfo(7L, null, ServerTestStatus.Pending, TestServersUseCase.SKIPPED), results[1])
    }

    @Test
    fun `parallel mode retries TCP-failed servers through the proxy and labels failures`() {
        // In parallel mode each server gets one proxy call at 5,000 ms: a TCP failure that works
        // through the proxy succeeds with no ping, a TCP failure that also fails the proxy is
        // TCP_UNREACHABLE, and a TCP success that fails the proxy is PROXY_TIMEOUT.
        val tester = FakeTester(working = setOf("DownWorks", "udp"))
        val results = runTests(
            listOf(
                vless("DownWorks", host = "down.example.com"), vless("DownFails", host = "down.example.com"),
                hysteria("udp"), vless("NoProxy"),
            ),
            tester, precise = false,
        )
        assertEquals(ServerTestInfo(null, 100L, ServerTestStatus.Success, null), results[0])
        assertEquals(ServerTestInfo(null, null, ServerTestStatus.Failed, TestServersUseCase.TCP_UNREACHABLE), results[1])
        assertEquals(ServerTestInfo(null, 100L, ServerTestStatus.Success, null), results[2])
        assertEquals(ServerTestInfo(7L, null, ServerTestStatus.Failed, TestServersUseCase.PROXY_TIMEOUT), results[3])
        assertEquals(4, tester.calls.size)
        assertEquals(setOf(5_000L), tester.calls.map { it.second }.toSet())
    }

    @Test
    fun `one server is labelled by what could be probed`() = runBlocking {
        // The label follows what could be probed: a Hysteria node that fails the proxy gets
        // PROXY_TIMEOUT, a host the probe cannot reach gets TCP_UNREACHABLE, and with no tester a
        // TCP reply alone is Success.
        val useCase = TestServersUseCase(tcpProbe = probe)
        val failing = FakeTester(working = emptySet())
        var last: ServerTestInfo? = null
        useCase.testOne(hysteria("udp"), failing) { last = it }
        assertEquals(ServerTestInfo(null, null, ServerTestStatus.Failed, TestServersUseCase.PROXY_TIMEOUT), last)
        useCase.testOne(vless("Down", host = "down.example.com"), failing) { last = it }
        assertEquals(ServerTestInfo(null, null, ServerTestStatus.Failed, TestServersUseCase.TCP_UNREACHABLE), last)
        useCase.testOne(vless("Up"), null) { last = it }
        assertEquals(ServerTestInfo(7L, null, ServerTestStatus.Success, null), last)
    }

    @Test
    fun `best server prefers a working recommended one, else the lowest latency`() {
        val useCase = TestServersUseCase()
        // Index 1 (🔥, 300 ms) beats index 0 (50 ms) when recommended servers are preferred; index
        // 2 is 🔥 but Failed. Without that preference, or without nodes, index 3 with only a 10 ms
        // TCP ping is chosen, and with no Success result the answer is null.
        val tests = listOf(
            ServerTestInfo(5L, 50L, ServerTestStatus.Success),
            ServerTestInfo(5L, 300L, ServerTestStatus.Success),
            ServerTestInfo(1L, null, ServerTestStatus.Failed),
            ServerTestInfo(10L, null, ServerTestStatus.Success),
        )
        val nodes = listOf(vless("a"), vless("b 🔥"), vless("c 🔥"), vless("d"))
        assertEquals(1, useCase.findBestIndex(tests, nodes))
        assertEquals(3, useCase.findBestIndex(tests, nodes, preferRecommended = false))
        assertEquals(3, useCase.findBestIndex(tests))
        assertNull(useCase.findBestIndex(tests.map { it.copy(status = ServerTestStatus.Testing) }, nodes))
    }

    @Test
    fun `nodes and configs must pair up`() {
        // One node with no configs must throw IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            runBlocking { TestServersUseCase().testAll(listOf(vless("a")), emptyList(), null, { _, _ -> }) }
        }
    }
}
