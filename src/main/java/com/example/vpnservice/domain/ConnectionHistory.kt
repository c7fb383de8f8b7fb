package com.example.vpnservice.domain

/**
 * Учёт серверов и накопленной длительности соединения с каждым из них.
 *
 * Чистая (без `Context`) логика переходов «сервер → сервер», чтобы её можно было тестировать:
 *  - открытие: сервер появляется с `totalMs = 0`;
 *  - переход «другой сервер»: закрывает текущий интервал (прирост `nowMs − время открытия`
 *    к `totalMs`), открывает новый;
 *  - «разорвать»: закрывает открытый интервал **без** открытия следующего.
 *
 * Сохраняется не больше [maxServers] серверов: при превышении
 * вытесняются самые давно использованные (LRU по `lastAtMs`).
 */
class ConnectionHistory(
    entries: Collection<ServerConnections> = emptyList(),
    private val maxServers: Int = MAX_SERVERS,
) {
    private val byKey: LinkedHashMap<String, ServerConnections> = LinkedHashMap()
    /**
     * Set only by onServer, with the open time taken from nowMs; entries passed to the constructor
     * never start an open interval.
     */
    private var running: Pair<String, Long>? = null // (key, openedAtMs)

    init {
        entries.forEach { byKey[it.key] = it }
    }

    val entries: List<ServerConnections>
        get() = byKey.values.sortedByDescending { it.lastAtMs }

    /**
     * Сообщить о состоянии соединения на [nowMs]: [key] — открытый сервер или `null`
     * если соединения нет. Возвращает `true`, если история изменилась.
     */
    fun onServer(key: String?, nowMs: Long): Boolean {
        val prev = running
        if (prev?.first == key) return false // состояние не изменилось

        // Закрыть текущий интервал.
        if (prev != null) {
            // A key pruned while open is skipped here, so its time is dropped instead of re-adding
            // the server. Clock going back adds 0, never a negative amount.
            byKey[prev.first]?.let { s ->
                byKey[prev.first] = s.copy(totalMs = s.totalMs + (nowMs - prev.second).coerceAtLeast(0))
            }
        }
        // Set before the new entry is added, so a later call closes this interval even if prune
        // removes the entry.
        running = key?.let { it to nowMs }

        if (key != null) {
            val s = byKey[key]?.let { it.copy(connects = it.connects + 1, lastAtMs = nowMs) }
                ?: ServerConnections(key, 1, nowMs, nowMs, 0L)
            byKey[key] = s
            prune()
        }
        return true
    }

    private fun prune() {
        if (byKey.size <= maxServers) return
        // Example: maxServers 100, size 101 removes the one entry with the smallest lastAtMs,
        // which may be the server just opened if nowMs is older.
        byKey.values
            .sortedBy { it.lastAtMs } // самые давно использованные — в начале
            .take(byKey.size - maxServers)
            .forEach { byKey.remove(it.key) }
    }

    companion object {
        const val MAX_SERVERS = 100
    }
}
