package com.example.vpnservice.domain

import com.example.vpnservice.presentation.ServerTestInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Single worker: TCP-ping one node, emit progress. */
suspend fun testAllWorker(
    semaphore: Semaphore,
    useCase: TestServersUseCase,
    index: Int,
    nodes: List<ProxyNode>,
    onProgress: (Int, ServerTestInfo) -> Unit,
    completed: Ref.IntRef,
    onProgressText: (String) -> Unit
) {
    // The semaphore caps how many probes run at once; the rest wait here.
    semaphore.withPermit {
        // Checked after the permit is acquired, so a job cancelled while queued never starts its
        // probe.
        currentCoroutineContext().ensureActive()
        val node = nodes[index]
        useCase.testTcpOnly(
            index = index,
            node = node,
            onProgress = onProgress
        )
        // Plain increment with no lock, so it relies on workers resuming on one thread; on a
        // multi-threaded dispatcher counts can be lost.
        completed.element++
        onProgressText("TCP ping ${completed.element}/${nodes.size}...")
    }
}
