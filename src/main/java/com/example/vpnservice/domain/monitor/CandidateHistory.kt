package com.example.vpnservice.domain.monitor

/**
 * Short-lived memory about probe attempts against failover candidates.
 *
 * Keeping the newest attempt for each candidate lets the pool order working
 * entries first, then untested entries, then recently failed ones.
 */
class CandidateHistory(private val recentMs: Long = 30 * 60 * 1000) {
    internal data class Entry(val latencyMs: Long?, val atMs: Long)

    private val entries = mutableMapOf<String, Entry>()

    fun working(nowMs: Long): Map<String, Long> =
        entries.filterValues { nowMs - it.atMs <= recentMs && it.latencyMs != null }
            .mapValues { it.value.latencyMs!! }

    fun record(key: String, latencyMs: Long?, nowMs: Long) {
        entries[key] = Entry(latencyMs, nowMs)
        // Pruning happens only on record, so stale entries can linger between writes; readers
        // re-check age themselves.
        entries.entries.removeAll { nowMs - it.value.atMs > recentMs }
    }

    fun order(keys: List<String>, currentKey: String?, nowMs: Long, limit: Int): List<String> {
        // The current candidate is never returned, and duplicate keys collapse to their first
        // occurrence.
        val candidates = keys.distinct().filter { it != currentKey }
        val remembered = candidates.associateWith { key ->
            entries[key]?.takeIf { nowMs - it.atMs <= recentMs }
        }

        // Fastest first: a 40 ms candidate precedes a 120 ms one; failures and expired entries are
        // excluded.
        val working = candidates
            .filter { remembered[it]?.latencyMs != null }
            .sortedBy { remembered[it]!!.latencyMs }
        val untested = candidates.filter { remembered[it] == null }
        val recentlyFailed = candidates.filter {
            remembered[it] != null && remembered[it]!!.latencyMs == null
        }.sortedBy { remembered[it]!!.atMs }
        return (working + untested + recentlyFailed).take(limit)
    }
}
