package com.example.vpnservice.domain

/**
 * Orders node indices by the maybeBlocked marker, false before true, so unflagged nodes come
 * first.
 */
class MaybeBlockedComparator(private val nodes: List<ProxyNode>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val am = getMarkers(nodes[a]).maybeBlocked
        val bm = getMarkers(nodes[b]).maybeBlocked
        return am.compareTo(bm)
    }
}
