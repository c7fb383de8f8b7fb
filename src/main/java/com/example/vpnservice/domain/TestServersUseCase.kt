/*
 * Checks which proxy nodes respond, first with a TCP connect probe and then, when a
 * ProxyConnectionTester is supplied, with a proxy latency test, reporting each step per index
 * through onProgress. testAll picks one of three paths: TCP-only probes bounded by maxConcurrent,
 * a sequential staged flow (TCP probe of a focus set, a short quick pass, then full-timeout
 * retries), or a parallel flow bounded by parallelTests. Each proxy path keeps local state
 * (tcpResults, tcpFailed, tested and a working count) that its nested report, stop and skip
 * helpers read and update. In both proxy paths an index still untested at the end is reported as
 * Pending with SKIPPED. testOne runs the same checks for one node, and findBestIndex picks the
 * lowest-latency success, favouring recommended nodes.
 */
package com.example.vpnservice.domain

import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Tests proxy nodes: TCP port probe, then a full proxy-tunnel test when a
 * [ProxyConnectionTester] is provided.
 *
 * Uses bounded concurrency.
 */
class TestServersUseCase(
    private val maxConcurrent: Int = 4,
    private val tcpTimeoutMs: Long = ServerTestTimeouts.TCP_MS,
    private val proxyTimeoutMs: Long = ServerTestTimeouts.VPN_PROXY_MS,
    /** First pass timeout — fast filter before longer retries */
    private val proxyFirstAttemptMs: Long = ServerTestTimeouts.VPN_PROXY_FIRST_ATTEMPT_MS,
    /** Parallel full-tunnel workers */
    private val parallelTests: Int = PARALLEL_VPN_TESTS,
    private val tcpProbe: suspend (host: String, port: Int, timeoutMs: Long) -> Long? = ::tcpConnectLatencyMs,
) {
    /**
     * Results reach the caller only through the callbacks; nodes and configs are matched by index
     * and must have equal length. With a tester, precise selects the sequential staged flow and
     * its absence the parallel flow; without a tester only TCP reachability is measured, and the
     * stop options and onQuickPassDone are not used.
     */
    suspend fun testAll(
        nodes: List<ProxyNode>,
        configs: List<String>,
        proxyTester: ProxyConnectionTester?,
        onProgress: (index: Int, info: ServerTestInfo) -> Unit,
        onProgressText: (String) -> Unit = {},
        /** When true, stop VPN tunnel testing after the first server passes. */
        stopOnceWorking: Boolean = false,
        /**
         * Stop VPN tunnel testing once this many servers have passed.
         * Remaining nodes are reported as [ServerTestStatus.Pending] with [SKIPPED].
         */
        stopAfterWorking: Int? = null,
        /**
         * When [stopAfterWorking] is set, test recommended servers first and finish
         * a quick pass as soon as one recommended server works (or [stopAfterWorking] is met).
         */
        preferRecommended: Boolean = true,
        /** Called when quick pass finished (with or without success) before deep retries. */
        onQuickPassDone: () -> Unit = {},
        /**
         * When false and a [ProxyConnectionTester] is given, servers are tested in parallel.
         */
        precise: Boolean = true,
    ) {
        // Throws IllegalArgumentException before any callback is made.
        require(nodes.size == configs.size) { "nodes and configs size mismatch" }
        if (proxyTester != null && !precise) {
            testAllInParallel(
                nodes,
                proxyTester,
                onProgress,
                onProgressText,
                stopOnceWorking,
                stopAfterWorking,
                preferRecommended,
                onQuickPassDone,
            )
            return
        }

        if (proxyTester != null) {
            testAllWithProxy(
                nodes,
                configs,
                proxyTester,
                onProgress,
                onProgressText,
                stopOnceWorking,
                stopAfterWorking,
                preferRecommended,
                onQuickPassDone,
            )
            return
        }

        // Without a proxy tester, TCP reachability is the only server signal
        var completed = 0
        onProgressText("TCP ping 0/${nodes.size}...")
        val semaphore = Semaphore(maxConcurrent)

        // coroutineScope returns only after every launched probe finishes; the semaphore keeps at
        // most maxConcurrent probes running, and completed is shared by all children, so the text
        // shows how many have finished, not which index.
        coroutineScope {
            for (i in nodes.indices) {
                launch {
                    semaphore.withPermit {
                        // Checked after the permit is acquired, so a cancelled caller stops queued
                        // probes before they start.
                        currentCoroutineContext().ensureActive()
                        testTcpOnly(i, nodes[i], onProgress)
                        completed++
                        onProgressText("TCP ping $completed/${nodes.size}...")
                    }
                }
            }
        }
    }

    /**
     * The stop conditions are checked only between proxy tests, and at most one proxy test runs at
     * a time; only the TCP probes run concurrently.
     */
    private suspend fun testAllWithProxy(
        nodes: List<ProxyNode>,
        configs: List<String>,
        proxyTester: ProxyConnectionTester,
        onProgress: (index: Int, info: ServerTestInfo) -> Unit,
        onProgressText: (String) -> Unit,
        stopOnceWorking: Boolean,
        stopAfterWorking: Int?,
        preferRecommended: Boolean,
        onQuickPassDone: () -> Unit,
    ) {
        // tested holds indices with a final Success or Failed report; tcpFailed holds indices
        // whose probe returned null; tcpResults stays null for UDP-only and unprobed nodes.
        val tested = mutableSetOf<Int>()
        val total = nodes.size
        val tcpResults = MutableList<Long?>(total) { null }
        val tcpFailed = mutableSetOf<Int>()

        // Recommended servers first when a working-count limit is set.
        val stableOrder =
            when {
                // Boolean keys sort false before true and sortedWith is stable, so recommended
                // nodes come first, then those not marked maybeBlocked, with ties in list order.
                // Example: node 0 plain, node 1 recommended and maybeBlocked, node 2 recommended
                // gives 2, 1, 0; the else branch gives 0, 2, 1.
                stopAfterWorking != null && preferRecommended ->
                    nodes.indices.sortedWith(
                        compareBy({ !nodes[it].markers.recommended }, { nodes[it].markers.maybeBlocked }),
                    )
                else -> nodes.indices.sortedWith(compareBy { nodes[it].markers.maybeBlocked })
            }

        // Phase 0: TCP-probe only the first N nodes in test order.
        val focus =
            if (stopAfterWorking != null) {
                // With stopAfterWorking = 2 the focus is the first two indices of stableOrder; a
                // negative limit is coerced to 0, giving an empty focus. Without a limit every
                // node is in focus, so the later rest phase is empty.
                stableOrder.take(stopAfterWorking.coerceAtLeast(0))
            } else {
                stableOrder
            }
        var tcpCompleted = 0
        val sem = Semaphore(maxConcurrent)

        // UDP-only nodes are not probed: they get no ping and are not put in tcpFailed, so
        // reachable treats them as passing. tcpCompleted still counts them, and with countAloud
        // false the counter advances without updating the text.
        suspend fun tcpPass(indices: List<Int>, countAloud: Boolean = true): List<Unit> =
            coroutineScope {
                indices.map { index ->
                    async {
                        sem.withPermit {
                            currentCoroutineContext().ensureActive()
                            val node = nodes[index]
                            if (!node.isUdpOnly) {
                                onProgress(index, ServerTestInfo(null, null, ServerTestStatus.Testing, null))
                                val ping = tcpProbe(node.host, node.port, tcpTimeoutMs)
                                tcpResults[index] = ping
                                if (ping == null) {
                                    tcpFailed.add(index)
                                }
                                onProgress(index, ServerTestInfo(ping, null, ServerTestStatus.Pending, null))
                            }
                            tcpCompleted++
                            if (countAloud) {
                                onProgressText("TCP ping $tcpCompleted/$total...")
                            }
                        }
                    }
                }.awaitAll()
            }

        // Also true for nodes never probed, which is why quickPass only receives indices that have
        // been through tcpPass.
        fun reachable(index: Int): Boolean = index !in tcpFailed

        onProgressText("TCP ping 0/$total...")
        tcpPass(focus)

        onProgressText("VPN test 0/$total...")
        var vpnCompleted = 0
        var workingCount = 0
        var recommendedWorkingFound = false
        val quickPassFailed = mutableListOf<Int>()
        var quickPassDonePosted = false

        // Only a proxy latency counts as working; a failure is labelled TCP_UNREACHABLE when the
        // TCP probe had failed, otherwise PROXY_TIMEOUT.
        fun report(index: Int, proxyLatency: Long?) {
            tested.add(index)
            if (proxyLatency != null) {
                workingCount++
                if (nodes[index].markers.recommended) {
                    recommendedWorkingFound = true
                }
            }
            onProgress(
                index,
                ServerTestInfo(
                    tcpResults[index],
                    proxyLatency,
                    if (proxyLatency == null) ServerTestStatus.Failed else ServerTestStatus.Success,
                    when {
                        proxyLatency != null -> null
                        index in tcpFailed -> TCP_UNREACHABLE
                        else -> PROXY_TIMEOUT
                    },
                ),
            )
            vpnCompleted++
            onProgressText("VPN test $vpnCompleted/$total...")
        }

        // Always false without a limit; a limit of 0 is met before any test.
        fun enoughWorking(): Boolean = stopAfterWorking != null && workingCount >= stopAfterWorking

        // True while no recommended node has worked and a recommended node that failed its quick
        // pass still awaits its retry. TCP-failed nodes never enter quickPassFailed, so they do
        // not hold this up.
        fun recommendedPending(): Boolean =
            preferRecommended && !recommendedWorkingFound &&
                quickPassFailed.any { nodes[it].markers.recommended && it !in tested }

        // && binds tighter than ||, so this means stopOnceWorking with at least one working node,
        // or the stopAfterWorking count reached, either one only once no recommended retry is
        // pending.
        fun canStopEarly(): Boolean =
            !recommendedPending() && (stopOnceWorking && workingCount > 0 || enoughWorking())

        // Posts onQuickPassDone at most once and defers it while recommended retries are pending,
        // which is why it is called again after each retry.
        fun reportQuickPassDoneIfReady() {
            if (quickPassDonePosted) return
            if (recommendedPending()) return
            quickPassDonePosted = true
            onQuickPassDone()
        }

        // Replaces any earlier RETRY_LATER state of untested nodes with Pending SKIPPED, keeping a
        // measured TCP ping, and sets the text to the full count.
        fun skipTheRest() {
            for (index in nodes.indices) {
                if (index !in tested) {
                    onProgress(
                        index,
                        ServerTestInfo(tcpResults[index], null, ServerTestStatus.Pending, SKIPPED),
                    )
                }
            }
            onProgressText("VPN test $total/$total...")
        }

        // Uses the short proxyFirstAttemptMs timeout; failures are not marked tested, so they stay
        // eligible for the full-timeout retry. Returning on enoughWorking leaves later indices
        // neither tested nor in quickPassFailed, so they end as SKIPPED.
        suspend fun quickPass(indices: List<Int>) {
            for (index in indices) {
                if (enoughWorking()) return
                currentCoroutineContext().ensureActive()
                onProgress(index, ServerTestInfo(tcpResults[index], null, ServerTestStatus.Testing, null))
                val ms = proxyTester.measureProxyLatency(nodes[index], proxyFirstAttemptMs)
                if (ms != null) {
                    report(index, ms)
                } else {
                    quickPassFailed.add(index)
                    onProgress(
                        index,
                        ServerTestInfo(tcpResults[index], null, ServerTestStatus.Pending, RETRY_LATER),
                    )
                }
            }
        }

        // Phase 1: quick VPN first-pass on the focus set.
        quickPass(focus.filter { reachable(it) })

        // Phase 2: TCP + VPN for the rest, unless enough servers already work.
        val rest = stableOrder.drop(focus.size)
        // When enough servers already work, rest is never TCP-probed, so those nodes keep a null
        // ping.
        if (rest.isNotEmpty() && !enoughWorking()) {
            tcpPass(rest, countAloud = false)
            quickPass(rest.filter { reachable(it) })
        }

        // Retry phase: full timeout for first-pass failures, then TCP-failed servers.
        val tcpFailedInOrder = stableOrder.filter { it in tcpFailed }
        reportQuickPassDoneIfReady()

        // Fast mode: first good server is enough — skip deep retries for the remaining failed nodes.
        if (canStopEarly()) {
            skipTheRest()
            return
        }

        // sortedBy is stable, so recommended failures move to the front while others keep their
        // order; TCP-failed nodes follow and get their first proxy test in this loop.
        val retryOrder =
            if (preferRecommended) {
                quickPassFailed.sortedBy { !nodes[it].markers.recommended }
            } else {
                quickPassFailed
            }

        for (idx in retryOrder + tcpFailedInOrder) {
            if (canStopEarly()) {
                skipTheRest()
                return
            }
            currentCoroutineContext().ensureActive()
            onProgress(
                idx,
                ServerTestInfo(
                    tcpResults[idx],
                    null,
                    ServerTestStatus.Testing,
                    null,
                ),
            )
            // TCP-failed nodes also get a full proxyTimeoutMs test here; this result is final and
            // goes through report once.
            val ms = proxyTester.measureProxyLatency(nodes[idx], proxyTimeoutMs)
            report(idx, ms)
            reportQuickPassDoneIfReady()
        }

        // Covers nodes never reached when the loop runs to its end, such as those left out when
        // quickPass returned early.
        if (tested.size < total) {
            skipTheRest()
        }
    }

    /**
     * Each task does the TCP probe and, if it passes, a full proxy test, with up to parallelTests
     * tasks at once; TCP failures get a proxy test in a second parallel pass. Every proxy test
     * here uses proxyTimeoutMs, never proxyFirstAttemptMs.
     */
    private suspend fun testAllInParallel(
        nodes: List<ProxyNode>,
        proxyTester: ProxyConnectionTester,
        onProgress: (Int, ServerTestInfo) -> Unit,
        onProgressText: (String) -> Unit,
        stopOnceWorking: Boolean,
        stopAfterWorking: Int?,
        preferRecommended: Boolean,
        onQuickPassDone: () -> Unit,
    ) {
        val total = nodes.size
        val ordered =
            if (stopAfterWorking != null && preferRecommended) {
                nodes.indices.sortedWith(
                    compareBy({ !nodes[it].markers.recommended }, { nodes[it].markers.maybeBlocked }),
                )
            } else {
                nodes.indices.sortedWith(compareBy { nodes[it].markers.maybeBlocked })
            }

        val tcpResults = MutableList<Long?>(total) { null }
        val tcpFailed = mutableSetOf<Int>()
        val tested = mutableSetOf<Int>()
        var workingCount = 0
        var recommendedWorkingFound = false
        var completedCount = 0
        // A parallelTests of 0 or less still allows one task.
        val sem = Semaphore(parallelTests.coerceAtLeast(1))

        onProgressText("VPN test 0/$total...")

        fun enoughWorking(): Boolean = stopAfterWorking != null && workingCount >= stopAfterWorking

        // Counts every recommended node not yet tested, including ones not yet started, but
        // excludes TCP failures, so a recommended node that fails its probe stops holding the
        // first pass open.
        fun recommendedPending(): Boolean =
            preferRecommended && !recommendedWorkingFound &&
                ordered.any { nodes[it].markers.recommended && it !in tested && it !in tcpFailed }

        fun canStopEarly(): Boolean =
            !recommendedPending() && (stopOnceWorking && workingCount > 0 || enoughWorking())

        fun report(index: Int, proxyLatency: Long?) {
            tested.add(index)
            if (proxyLatency != null) {
                workingCount++
                if (nodes[index].markers.recommended) {
                    recommendedWorkingFound = true
                }
            }
            onProgress(
                index,
                ServerTestInfo(
                    tcpResults[index],
                    proxyLatency,
                    if (proxyLatency == null) ServerTestStatus.Failed else ServerTestStatus.Success,
                    when {
                        proxyLatency != null -> null
                        index in tcpFailed -> TCP_UNREACHABLE
                        else -> PROXY_TIMEOUT
                    },
                ),
            )
            completedCount++
            onProgressText("VPN test $completedCount/$total...")
        }

        fun skipTheRest() {
            for (index in nodes.indices) {
                if (index !in tested) {
                    onProgress(
                        index,
                        ServerTestInfo(tcpResults[index], null, ServerTestStatus.Pending, SKIPPED),
                    )
                }
            }
            onProgressText("VPN test $total/$total...")
        }

        // Runs [test] for each index with bounded parallelism until [stop] reports true.
        suspend fun pass(indices: List<Int>, stop: () -> Boolean, test: suspend (Int) -> Unit) {
            var stopped = stop()
            if (stopped) return
            coroutineScope {
                val scope = this
                for (index in indices) {
                    launch {
                        sem.withPermit {
                            if (stopped) return@withPermit
                            test(index)
                            if (!stopped && stop()) {
                                stopped = true
                                scope.coroutineContext.cancelChildren()
                            }
                        }
                    }
                }
            }
        }

        // A failed probe ends the task with Pending RETRY_LATER and no proxy test, leaving the
        // index out of tested for the retry pass; UDP-only nodes skip the probe and go straight to
        // the proxy test.
        suspend fun testIndex(idx: Int) {
            val node = nodes[idx]
            onProgress(idx, ServerTestInfo(null, null, ServerTestStatus.Testing, null))
            if (!node.isUdpOnly) {
                val ping = tcpProbe(node.host, node.port, tcpTimeoutMs)
                tcpResults[idx] = ping
                if (ping == null) {
                    tcpFailed.add(idx)
                    onProgress(idx, ServerTestInfo(null, null, ServerTestStatus.Pending, RETRY_LATER))
                    return
                }
                onProgress(
                    idx,
                    ServerTestInfo(ping, null, ServerTestStatus.Testing, null),
                )
            }
            // Lets a task cancelled by pass or by the caller stop before starting the proxy test.
            currentCoroutineContext().ensureActive()
            val ms = proxyTester.measureProxyLatency(node, proxyTimeoutMs)
            report(idx, ms)
        }

        // stopOnceWorking is not consulted here, so the first pass stops only on the
        // stopAfterWorking count; stopOnceWorking takes effect in the retry pass through
        // canStopEarly.
        fun stopEarly(): Boolean {
            if (enoughWorking() && !recommendedPending()) {
                return true
            }
            return false
        }

        pass(ordered, { stopEarly() }, { testIndex(it) })
        currentCoroutineContext().ensureActive()
        // Runs after the first pass whatever its outcome and before the retries; the ensureActive
        // above keeps it from firing for a cancelled caller.
        onQuickPassDone()

        // Retry TCP-failed servers through full VPN test.
        val retryOrder = ordered.filter { it in tcpFailed }

        fun stopEarlyAfterRetry(): Boolean {
            return canStopEarly()
        }

        suspend fun retryIndex(idx: Int) {
            onProgress(idx, ServerTestInfo(tcpResults[idx], null, ServerTestStatus.Testing, null))
            currentCoroutineContext().ensureActive()
            val ms = proxyTester.measureProxyLatency(nodes[idx], proxyTimeoutMs)
            report(idx, ms)
        }

        // If canStopEarly is already true, pass launches nothing and every TCP-failed node ends as
        // SKIPPED.
        pass(retryOrder, { stopEarlyAfterRetry() }, { retryIndex(it) })
        currentCoroutineContext().ensureActive()

        if (tested.size < total) {
            skipTheRest()
        }
    }

    /**
     * Without a tester only TCP is measured, reported at index 0 through an adapter lambda. With a
     * tester the proxy test always runs with proxyTimeoutMs, even after a failed probe, and
     * TCP_UNREACHABLE is reported only for a failed probe of a non-UDP node, since UDP-only nodes
     * are never probed.
     */
    suspend fun testOne(
        node: ProxyNode,
        proxyTester: ProxyConnectionTester?,
        onProgress: (ServerTestInfo) -> Unit,
    ) {
        if (proxyTester == null) {
            testTcpOnly(0, node) { _, info -> onProgress(info) }
            return
        }

        onProgress(ServerTestInfo(null, null, ServerTestStatus.Testing, null))
        val tcpMs = if (node.isUdpOnly) null else tcpProbe(node.host, node.port, tcpTimeoutMs)
        onProgress(ServerTestInfo(tcpMs, null, ServerTestStatus.Testing, null))

        currentCoroutineContext().ensureActive()
        val proxyMs = proxyTester.measureProxyLatency(node, proxyTimeoutMs)
        onProgress(
            ServerTestInfo(
                tcpPingMs = tcpMs,
                proxyLatencyMs = proxyMs,
                status = if (proxyMs != null) ServerTestStatus.Success else ServerTestStatus.Failed,
                error =
                    when {
                        proxyMs != null -> null
                        tcpMs == null && !node.isUdpOnly -> TCP_UNREACHABLE
                        else -> PROXY_TIMEOUT
                    },
            ),
        )
    }

    /**
     * The status rests on TCP alone: Success with the ping, Failed with TCP_UNREACHABLE, or
     * Pending with TCP_NOT_APPLICABLE for UDP-only nodes, which are not probed.
     */
    private suspend fun testTcpOnly(
        index: Int,
        node: ProxyNode,
        onProgress: (Int, ServerTestInfo) -> Unit,
    ) {
        if (node.isUdpOnly) {
            onProgress(index, ServerTestInfo(null, null, ServerTestStatus.Pending, TCP_NOT_APPLICABLE))
            return
        }
        onProgress(index, ServerTestInfo(null, null, ServerTestStatus.Testing, null))
        val ping = tcpProbe(node.host, node.port, tcpTimeoutMs)
        if (ping != null) {
            onProgress(index, ServerTestInfo(ping, null, ServerTestStatus.Success, null))
        } else {
            onProgress(
                index,
                ServerTestInfo(null, null, ServerTestStatus.Failed, TCP_UNREACHABLE),
            )
        }
    }

    /**
     * Returns null when nothing succeeded. Nodes are matched by index with getOrNull, so with the
     * default empty list no node counts as recommended and all successes are used. Example: proxy
     * latency 120 at index 0 and none but TCP 40 at index 2 gives 2; if node 0 is recommended,
     * only it is considered and 0 is returned. Ties go to the lowest index.
     */
    fun findBestIndex(
        tests: List<ServerTestInfo>,
        nodes: List<ProxyNode> = emptyList(),
        preferRecommended: Boolean = true,
    ): Int? {
        val successful = tests.indices.filter { tests[it].status == ServerTestStatus.Success }
        val pool =
            if (preferRecommended) {
                val recommended =
                    successful.filter { idx ->
                        nodes.getOrNull(idx)?.markers?.recommended == true
                    }
                recommended.ifEmpty { successful }
            } else {
                successful
            }
        // A success with neither latency sorts last through Long.MAX_VALUE.
        return pool.minByOrNull { tests[it].effectiveLatencyMs() ?: Long.MAX_VALUE }
    }

    /**
     * Proxy latency wins; TCP ping is the fallback, as for results from the TCP-only path.
     */
    private fun ServerTestInfo.effectiveLatencyMs(): Long? = proxyLatencyMs ?: tcpPingMs

    /**
     * Labels placed in ServerTestInfo.error; TCP_NOT_APPLICABLE, SKIPPED and RETRY_LATER are only
     * sent with Pending status, the other two only with Failed.
     */
    companion object {
        const val TCP_UNREACHABLE = "TCP unreachable"
        const val PROXY_TIMEOUT = "Proxy timeout"
        const val TCP_NOT_APPLICABLE = "tcp_not_applicable"
        const val SKIPPED = "skipped"
        const val RETRY_LATER = "retry_later"

        /** Parallel local SOCKS workers for full-tunnel tests. */
        const val PARALLEL_VPN_TESTS = 8
    }
}
