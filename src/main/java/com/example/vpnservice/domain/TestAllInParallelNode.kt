package com.example.vpnservice.domain

import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus
import kotlin.jvm.internal.Ref

/** TCP-ping (unless UDP-only) then proxy-test one node (one coroutine). */
suspend fun testAllInParallelNode(
    index: Int,
    nodes: List<ProxyNode>,
    onProgress: (Int, ServerTestInfo) -> Unit,
    useCase: TestServersUseCase,
    tcpResults: MutableList<Long?>,
    tcpFailedSet: MutableSet<Int>,
    proxyTester: ProxyConnectionTester,
    tested: MutableSet<Int>,
    working: Ref.IntRef,
    recommendedWorking: Ref.BooleanRef,
    vpnCompleted: Ref.IntRef,
    onProgressText: (String) -> Unit,
    total: Int
) {
    val node = nodes[index]
    val udpOnly = node.isUdpOnly()
    if (!udpOnly) {
        onProgress(index, ServerTestInfo(status = ServerTestStatus.Testing))
        // A null result means TCP was unreachable within the timeout.
        val tcp = useCase.tcpProbe(node.host, node.port, useCase.tcpTimeoutMs)
        tcpResults[index] = tcp
        if (tcp == null) {
            tcpFailedSet.add(index)
            onProgress(index, ServerTestInfo(status = ServerTestStatus.Failed, errorMessage = "TCP unreachable"))
            // A TCP failure ends this node here, so the proxy test and the report call are
            // skipped.
            return
        }
    }
    // For UDP-only nodes tcpResults[index] is never set here, so this carries whatever the list
    // already held, likely null.
    onProgress(index, ServerTestInfo(tcpLatencyMs = tcpResults[index], status = ServerTestStatus.Testing))
    // Reached by UDP-only nodes without any TCP check, since TCP reachability says nothing about
    // them.
    val vpnMs = proxyTester.measureProxyLatency(node, useCase.proxyTimeoutMs)
    TestServersUseCase.testAllInParallelReport(
        onProgress = onProgress,
        index = index,
        vpnLatencyMs = vpnMs,
        tested = tested,
        working = working,
        nodes = nodes,
        recommendedWorking = recommendedWorking,
        tcpResults = tcpResults,
        tcpFailedSet = tcpFailedSet,
        vpnCompleted = vpnCompleted,
        onProgressText = onProgressText,
        total = total
    )
}
