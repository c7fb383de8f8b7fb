package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Одна проба: ждёт разрешение семафора, мерит сервер и кладёт итог в канал. */
internal suspend fun AutoSwitchCoordinator.testCandidate(
    gate: Semaphore,
    finished: Channel<CandidateResult>,
    key: String,
    coordinator: AutoSwitchCoordinator,
    lastResort: Set<String>,
) {
    // The permit is held through both the measurement and the send, so only as many probes as the
    // semaphore has permits can measure at once.
    gate.withPermit {
        finished.send(
            CandidateResult(
                key = key,
                latencyMs = coordinator.servers.measure(key),
                lastResort = key in lastResort,
            ),
        )
    }
}
