package com.example.vpnservice.domain

object ServerKey {
    fun from(node: ProxyNode): String = "${node.host}:${node.port}:${node.name}"

    /**
     * Finds a saved server across a list update. The host:port:name key changes when
     * the name's markers change, so the search goes through tiers:
     *  1. the same full host:port:name key;
     *  2. the same full name;
     *  3. the same base name without markers.
     * If nothing is found — null.
     */
    fun resolveIndex(keys: List<String>, savedKey: String?, names: List<String> = emptyList()): Int? {
        // Exact key match is tried first; name tiers scan [names] and return the first hit, so
        // duplicate names resolve to the earliest index.
        if (savedKey.isNullOrBlank()) return null
        keys.indexOf(savedKey).takeIf { it >= 0 }?.let { return it }
        val wanted = possibleNames(savedKey).filter { it.isNotBlank() }
        if (wanted.isEmpty()) return null
        names.indexOfFirst { it in wanted }.takeIf { it >= 0 }?.let { return it }
        val bases = wanted.map(::baseName).filter { it.isNotBlank() }.toSet()
        // Fallback compares names with trailing markers stripped, so "Berlin 🟢" still finds
        // "Berlin 🔴" after a load change.
        names.indexOfFirst { baseName(it) in bases }.takeIf { it >= 0 }?.let { return it }
        return null
    }

    /** Name variants from a host:port:name key: every colon is a candidate split (covers ':' inside the name). */
    private fun possibleNames(key: String): List<String> = buildList {
        for (first in key.indices) {
            if (key[first] != ':') continue
            // A split counts only when the text between the previous colon and this one is all
            // digits, i.e. a plausible port; for "h:443:a:b" the candidates are "a:b" and, if "a"
            // were digits, "b".
            val port = key.substring(0, first).substringAfterLast(':', "")
            if (port.isEmpty() || !port.all(Char::isDigit)) continue
            // Skips a split whose host part before the port is empty, so ":443:x" yields no
            // candidate.
            if (first <= port.length + 1) continue
            add(key.substring(first + 1))
        }
    }

    private fun baseName(name: String): String = ServerMarkers.parse(name).second.trim()
}
