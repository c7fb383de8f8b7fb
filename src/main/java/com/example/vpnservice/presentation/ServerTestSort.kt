/*
 * Orders server indices for display by test latency, and keeps list order while no result can be
 * sorted.
 */
package com.example.vpnservice.presentation

object ServerTestSort {

    /**
     * A 50 ms TCP-only ping gets key 1,000,050, so it sorts after any proxy latency below one
     * million.
     */
    private const val TCP_ONLY_OFFSET = 1_000_000L
    private const val TESTING_OFFSET = 2_000_000L

    fun sortedIndices(count: Int, tests: List<ServerTestInfo>): List<Int> {
        if (count == 0) return emptyList()
        // If only pending, failed or in-flight tests exist, indices stay in their original order.
        if (!hasSortableResults(tests, count)) return (0 until count).toList()
        // Ties fall back to the index, so equal keys keep their original order.
        return (0 until count).sortedWith(
            compareBy(
                { sortLatencyKey(tests.getOrNull(it)) },
                { it },
            )
        )
    }

    private fun hasSortableResults(tests: List<ServerTestInfo>, count: Int): Boolean {
        return (0 until count).any { index ->
            val test = tests.getOrNull(index) ?: return@any false
            test.proxyLatencyMs != null ||
                (test.status == ServerTestStatus.Success && test.tcpPingMs != null)
        }
    }

    // Proxy results sort by proxyLatencyMs. TCP-only fallbacks are offset to
    // sort after proxy results, and in-flight "Testing" entries sort after
    // that; everything else sorts last.
    fun sortLatencyKey(test: ServerTestInfo?): Long = when {
        // An index past the end of tests gets a null entry and sorts last.
        test == null -> Long.MAX_VALUE
        test.proxyLatencyMs != null -> test.proxyLatencyMs
        test.status == ServerTestStatus.Success && test.tcpPingMs != null ->
            TCP_ONLY_OFFSET + test.tcpPingMs

        test.status == ServerTestStatus.Testing && test.tcpPingMs != null ->
            TESTING_OFFSET + test.tcpPingMs

        else -> Long.MAX_VALUE
    }
}
