package com.example.vpnservice.domain.monitor

import kotlinx.coroutines.sync.withLock
import kotlin.comparisons.compareBy

/**
 * Проверка всего пула серверов под блокировкой [AutoSwitchCoordinator.heavyWork].
 *
 * Возвращает ключи доступных кандидатов по возрастанию задержки (резервные
 * кандидаты с `lastResort` — в конце). Недоступные кандидаты отсутствуют в
 * результате; если ключей пула нет, возвращается пустой список.
 */
suspend fun AutoSwitchCoordinator.testPoolTest(parallelism: Int): List<String> = heavyWork.withLock {
    val pool = servers.keys() ?: return@withLock emptyList()
    // Unreachable candidates are dropped before sorting, so latency is never null in the
    // comparator; false sorts before true, so lastResort entries come last, each group ordered by
    // latency.
    testCandidates(pool, null, Int.MAX_VALUE, parallelism)
        .filter { it.latencyMs != null }
        .sortedWith(compareBy({ it.lastResort }, { it.latencyMs }))
        .map { it.key }
}
