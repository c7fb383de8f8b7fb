package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlin.collections.count
import kotlin.ranges.coerceAtLeast

/**
 * Параллельно мерит кандидатов в порядке candidateOrder, записывает каждое
 * измерение в историю и отменяет оставшиеся пробы, как только набралось
 * stopAfterWorking рабочих серверов (запасные не считаются).
 */
private suspend fun AutoSwitchCoordinator.runCandidateTests(
    keys: List<String>,
    coordinator: AutoSwitchCoordinator,
    parallelism: Int,
    currentKey: String,
    stopAfterWorking: Int,
): List<CandidateResult> = coroutineScope {
    val lastResort = keys.filter { coordinator.servers.isLastResort(it) }.toSet()
    val order = coordinator.lock.withLock {
        coordinator.candidateOrder(keys, currentKey, lastResort)
    }
    // Raising parallelism to at least 1 keeps a zero or negative value from leaving no permits,
    // which would block every probe.
    val gate = Semaphore(parallelism.coerceAtLeast(1))
    // Unlimited capacity lets a finished probe send without waiting for the receiver.
    val finished = Channel<CandidateResult>(Channel.UNLIMITED)
    val runs = order.map { key ->
        launch(start = CoroutineStart.UNDISPATCHED) {
            testCandidate(gate, finished, key, coordinator, lastResort)
        }
    }
    val results = buildList {
        repeat(order.size) {
            val result = finished.receive()
            coordinator.lock.withLock {
                coordinator.history.record(
                    result.key,
                    result.latencyMs,
                    coordinator.clock().toLong(),
                )
            }
            add(result)
            // Only results with a latency that are not last-resort count, so a stopAfterWorking of
            // zero or less stops after the first result.
            if (count { it.latencyMs != null && !it.lastResort } >= stopAfterWorking) {
                // Without cancelling, coroutineScope would wait for every remaining probe before
                // returning.
                runs.forEach { it.cancel() }
                return@buildList
            }
        }
    }
    results
}
