package com.example.vpnservice.domain

import com.example.vpnservice.presentation.ServerTestInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/**
 * Starts one child coroutine per index in this scope and suspends until all finish; the list holds
 * one Unit per index, in the order of indices. An empty list returns at once.
 */
internal suspend fun CoroutineScope.tcpPass(
    indices: List<Int>,
    semaphore: Semaphore,
    nodes: List<ProxyNode>,
    tcpCompleted: Ref.IntRef,
    onProgress: (Int, ServerTestInfo) -> Unit,
    useCase: TestServersUseCase,
    tcpResults: MutableList<Long?>,
    tcpFailedSet: Set<Int>,
    countAloud: Boolean,
    onProgressText: ((String) -> Unit)?,
    total: Int,
): List<Unit> {
    // If any testTcpNode throws, awaitAll rethrows it and the scope cancels the remaining tests.
    return indices.map { idx ->
        async {
            testTcpNode(
                semaphore = semaphore,
                nodes = nodes,
                idx = idx,
                tcpCompleted = tcpCompleted,
                onProgress = onProgress,
                useCase = useCase,
                tcpResults = tcpResults,
                tcpFailedSet = tcpFailedSet,
                countAloud = countAloud,
                onProgressText = onProgressText,
                total = total,
            )
        }
    }.awaitAll()
}
