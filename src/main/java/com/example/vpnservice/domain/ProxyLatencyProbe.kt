package com.example.vpnservice.domain

import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus
import kotlin.jvm.internal.Ref

/**
 * Measures one node's proxy latency, then hands the shared counters and result collections to
 * testAllInParallelReport; the caller owns that state and sees every update, since this class
 * holds references only.
 */
private class ProxyLatencyProbe(
  private val onProgress: (Int, ServerTestInfo) -> Unit,
  private val proxyTester: ProxyConnectionTester,
  private val nodes: List<ProxyNode>,
  private val useCase: TestServersUseCase,
  private val tested: MutableSet<Int>,
  private val working: Ref.IntRef,
  private val recommendedWorking: Ref.BooleanRef,
  private val tcpResults: MutableList<Long?>,
  private val tcpFailedSet: MutableSet<Int>,
  private val vpnCompleted: Ref.IntRef,
  private val onProgressText: (String) -> Unit,
  private val total: Int,
) {
  suspend operator fun invoke(i: Int) {
    // Marks the node as Testing before the measurement so progress shows it while the call is in
    // flight.
    onProgress(i, ServerTestInfo(status = ServerTestStatus.Testing))
    val node = nodes[i]
    val latency = proxyTester.measureProxyLatency(node, useCase.proxyTimeoutMs)
    TestServersUseCase.testAllInParallelReport(
      tested,
      working,
      nodes,
      recommendedWorking,
      onProgress,
      tcpResults,
      tcpFailedSet,
      vpnCompleted,
      onProgressText,
      total,
      i,
      latency,
    )
  }
}
