package com.example.vpnservice.domain

import com.example.vpnservice.presentation.ServerTestInfo
import com.example.vpnservice.presentation.ServerTestStatus
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlin.jvm.internal.Ref

// TCP-pings one node under the semaphore; UDP-only nodes are only counted as completed
private class TcpPingTask(
  private val semaphore: Semaphore,
  private val nodes: List<ProxyNode>,
  private val index: Int,
  private val tcpCompleted: Ref.IntRef,
  private val onProgress: (Int, ServerTestInfo) -> Unit,
  private val useCase: TestServersUseCase,
  private val tcpResults: MutableList<Long?>,
  private val tcpFailedSet: MutableSet<Int>,
  private val countAloud: Boolean,
  private val onProgressText: (String) -> Unit,
  private val total: Int,
) {
  suspend operator fun invoke() = semaphore.withPermit {
    // Throws if the scope was cancelled while this task waited for a permit, so no probe starts
    // after cancellation.
    currentCoroutineContext().ensureActive()
    // UDP-only nodes skip the TCP probe but still count, so the completed count can reach total.
    if (isUdpOnly(nodes[index])) {
      tcpCompleted.element++
      return@withPermit
    }
    onProgress(index, ServerTestInfo(status = ServerTestStatus.Testing))
    val tcpPing = useCase.tcpProbe(nodes[index].host, nodes[index].port, useCase.tcpTimeoutMs)
    // A null result stays in its slot; tcpFailedSet records which indices failed.
    tcpResults[index] = tcpPing
    if (tcpPing == null) {
      tcpFailedSet.add(index)
      onProgress(index, ServerTestInfo(status = ServerTestStatus.Failed, error = "TCP unreachable"))
    } else {
      // A successful ping keeps the Testing status, since the node is still awaiting further
      // tests.
      onProgress(index, ServerTestInfo(tcpPingMs = tcpPing, status = ServerTestStatus.Testing))
    }
    // Counted after both outcomes, so the "n/total" text rises by one per node whichever path it
    // takes.
    tcpCompleted.element++
    if (countAloud) {
      onProgressText("TCP ping ${tcpCompleted.element}/$total...")
    }
  }
}
