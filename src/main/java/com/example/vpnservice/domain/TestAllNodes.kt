package com.example.vpnservice.domain

import com.example.vpnservice.presentation.ServerTestInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

/** Run TCP ping on all nodes using a shared semaphore, then awaitAll. */
suspend fun CoroutineScope.testAllNodes(
    nodes: List<ProxyNode>,
    semaphore: Semaphore,
    useCase: TestServersUseCase,
    onProgress: (Int, ServerTestInfo) -> Unit,
    completed: Ref.IntRef,
    onProgressText: (String) -> Unit
): List<Unit> = nodes.indices.map {
    // One coroutine per index; the shared semaphore, not this loop, limits concurrency.
    async {
        testAllWorker(
            semaphore = semaphore,
            useCase = useCase,
            index = it,
            nodes = nodes,
            onProgress = onProgress,
            completed = completed,
            onProgressText = onProgressText
        )
    }
}.awaitAll()
