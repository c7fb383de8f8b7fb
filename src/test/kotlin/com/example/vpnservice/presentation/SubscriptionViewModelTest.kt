/*
 * Each test builds its view model through loaded, calls it via onMain, then blocks in await, with
 * a 15 s limit, until the state flow shows the wanted state, and asserts on that state. After each
 * test every view model is cleared and the listening socket is closed.
 */
package com.example.vpnservice.presentation

import com.example.vpnservice.domain.LoadedServers
import com.example.vpnservice.domain.ProxyConnectionTester
import com.example.vpnservice.domain.ProxyNode
import com.example.vpnservice.domain.ServerSource
import com.example.vpnservice.domain.SubscriptionParser
import com.example.vpnservice.domain.TestServersUseCase
import java.net.InetAddress
import java.net.ServerSocket
import java.net.UnknownHostException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * SubscriptionViewModel on the real desktop Main dispatcher, over a server source of share links
 * that point at this machine: one port that listens, one that refuses.
 */
class SubscriptionViewModelTest {
    private val loopback = InetAddress.getLoopbackAddress()
    /**
     * Port 0 picks a free port; nothing ever calls accept, yet TCP connects still succeed because
     * the operating system completes them into the backlog of 50.
     */
    private val listening = ServerSocket(0, 50, loopback)
    /**
     * Binds a free port and closes it at once, keeping only the number, so connections to it are
     * refused.
     */
    private val refusing = ServerSocket(0, 50, loopback).let { socket -> socket.localPort.also { socket.close() } }
    private val openViewModels = mutableListOf<SubscriptionViewModel>()

    @AfterTest
    fun tearDown() {
        openViewModels.forEach { it.clear() }
        listening.close()
    }

    /** A source of share links, as ApiServerSource hands its parsed links on. */
    private class LinkSource(links: List<String>) : ServerSource {
        /**
         * Links are parsed once, when the source is built; requireNotNull fails the test if one
         * does not parse.
         */
        private val nodes = links.map { requireNotNull(SubscriptionParser().parseLink(it)) }
        var failure: Throwable? = null

        override suspend fun load(): LoadedServers {
            // Once failure is set, every later load throws it; the stale-list test uses this.
            failure?.let { throw it }
            return LoadedServers(nodes)
        }
    }

    private fun link(name: String, port: Int) =
        "vless://11111111-2222-3333-4444-555555555555@${loopback.hostAddress}:$port?security=none&type=tcp#$name"

    private fun loaded(vararg servers: Pair<String, Int>): Pair<SubscriptionViewModel, LinkSource> {
        val source = LinkSource(servers.map { (name, port) -> link(name, port) })
        // Registered before loading, so tearDown clears it even if the load wait fails.
        val viewModel = SubscriptionViewModel(source).also { openViewModels += it }
        onMain { viewModel.loadSubscription() }
        // Waits until the server count matches and loading has stopped, so each test starts from a
        // settled list.
        viewModel.await { it.status == SubscriptionStatus.Loaded(servers.size) && !it.isLoading }
        return viewModel to source
    }

    /** The app calls its view models on the main thread; so do these tests. */
    private fun onMain(block: () -> Unit) = runBlocking(Dispatchers.Main) { block() }

    private fun SubscriptionViewModel.await(condition: (SubscriptionState) -> Boolean): SubscriptionState =
        runBlocking { withTimeout(15_000) { state.first(condition) } }

    private fun SubscriptionViewModel.testAllAndWait(
        proxyTester: ProxyConnectionTester? = null,
        stopAfterWorking: Int? = null,
        exclude: (ProxyNode) -> Boolean = { false },
    ): SubscriptionState {
        onMain {
            // The proxy pass is requested only when a tester is given.
            testAllServers(
                includeProxyTest = proxyTester != null,
                proxyTester = proxyTester,
                stopAfterWorking = stopAfterWorking,
                exclude = exclude,
            )
        }
        return await { it.status == SubscriptionStatus.TestingComplete && !it.isTestingServers }
    }

    @Test
    fun `testing all servers by TCP marks the listening one working and the refusing one failed`() {
        val (viewModel, _) = loaded("open" to listening.localPort, "closed" to refusing)
        // Unconfined: the collector runs inside each state write, so no step is conflated away.
        val seen = CoroutineScope(Dispatchers.Unconfined)
        val progressKeys = CopyOnWriteArrayList<String?>()
        viewModel.state.onEach { progressKeys += it.testProgressKey }.launchIn(seen)
        try {
            // No tester is passed, so this run does TCP pings only.
            val done = viewModel.testAllAndWait()

            assertEquals(ServerTestStatus.Success, done.serverTests[0].status)
            assertNotNull(done.serverTests[0].tcpPingMs)
            assertEquals(ServerTestStatus.Failed, done.serverTests[1].status)
            assertEquals(TestServersUseCase.TCP_UNREACHABLE, done.serverTests[1].error)
            assertEquals(null, done.testProgressKey)
            // The collector saw both the start key and the key for the second of two pings, which
            // the final state alone cannot show.
            assertTrue("testing_start" in progressKeys && "TCP ping 2/2..." in progressKeys, "$progressKeys")
        } finally {
            seen.cancel()
        }
    }

    @Test
    fun `testing one server writes only its own row`() {
        val (viewModel, _) = loaded("open" to listening.localPort, "closed" to refusing)

        onMain { viewModel.testServer(1, proxyTester = null) }
        val done = viewModel.await { it.serverTests[1].status == ServerTestStatus.Failed }

        assertEquals(TestServersUseCase.TCP_UNREACHABLE, done.serverTests[1].error)
        // Row 0 is still the default ServerTestInfo, untouched by the test of row 1.
        assertEquals(ServerTestInfo(), done.serverTests[0])
    }

    @Test
    fun `the best server is a working recommended one, and an excluded one is never picked`() {
        val (viewModel, _) = loaded(
            "closed🔥" to refusing,
            "plain" to listening.localPort,
            "fast🔥" to listening.localPort,
        )
        viewModel.testAllAndWait()

        // Only index 2 both works and carries 🔥: index 0 has the mark but refuses, and index 1
        // works without it.
        assertEquals(2, viewModel.findBestServerIndex())
        // With index 2 excluded, the other working server, 1, is chosen.
        assertEquals(1, viewModel.findBestServerIndex { it.name.startsWith("fast") })
        // Excluding every server excludes none.
        assertEquals(2, viewModel.findBestServerIndex { true })
    }

    @Test
    fun `results of a run with excluded servers land on the rows of the servers tested`() {
        val (viewModel, _) = loaded(
            "skip" to listening.localPort,
            "closed" to refusing,
            "open" to listening.localPort,
        )
        val done = viewModel.testAllAndWait(exclude = { it.name == "skip" })

        // Rows keep their indices: the skipped server stays Pending, and the tested ones land on
        // rows 1 and 2 without shifting.
        assertEquals(
            listOf(ServerTestStatus.Pending, ServerTestStatus.Failed, ServerTestStatus.Success),
            done.serverTests.map { it.status },
        )
        assertEquals(TestServersUseCase.SKIPPED, done.serverTests[0].error)
    }

    @Test
    fun `a proxy run that meets its working target reports the quick pass done and skips the rest`() {
        val (viewModel, _) = loaded("first" to listening.localPort, "second" to listening.localPort)
        val tester = object : ProxyConnectionTester {
            override suspend fun measureProxyLatency(node: ProxyNode, timeoutMs: Long): Long = 30
        }
        val done = viewModel.testAllAndWait(proxyTester = tester, stopAfterWorking = 1)

        assertTrue(done.quickPassDone)
        assertEquals(30, done.serverTests[0].proxyLatencyMs)
        // The first server meets the target of one working server, so the second is never tested
        // and is marked SKIPPED.
        assertEquals(ServerTestStatus.Pending, done.serverTests[1].status)
        assertEquals(TestServersUseCase.SKIPPED, done.serverTests[1].error)
    }

    @Test
    fun `cancelling a run marks its unfinished rows cancelled`() {
        val (viewModel, _) = loaded("hangs" to listening.localPort)
        val hanging = object : ProxyConnectionTester {
            // Suspends until cancelled, so the row stays Testing until cancelServerTests runs.
            override suspend fun measureProxyLatency(node: ProxyNode, timeoutMs: Long): Long? = awaitCancellation()
        }
        onMain { viewModel.testAllServers(includeProxyTest = true, proxyTester = hanging) }
        viewModel.await { it.serverTests[0].status == ServerTestStatus.Testing }

        onMain { viewModel.cancelServerTests() }
        val done = viewModel.await { it.status == SubscriptionStatus.TestingCancelled }

        assertEquals(ServerTestStatus.Cancelled, done.serverTests[0].status)
        assertEquals("cancelled", done.serverTests[0].error)
        assertEquals(false, done.isTestingServers)
    }

    @Test
    fun `a failed reload keeps the shown list, marks it stale and names the error`() {
        val (viewModel, source) = loaded("open" to listening.localPort)
        source.failure = UnknownHostException("api.invalid")

        onMain { viewModel.loadSubscription(force = true) }
        val failed = viewModel.await { !it.isLoading && it.error != null }

        assertEquals("subscription_dns_unresolved", failed.error)
        assertTrue(failed.isStale)
        assertEquals(1, failed.servers.size)
        // The status stays Loaded(1) from the earlier load, while error and isStale report the
        // failed reload.
        assertEquals(SubscriptionStatus.Loaded(1), failed.status)
    }
}
