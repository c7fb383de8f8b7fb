package com.example.vpnservice.domain

/**
 * Orders node indices so that nodes not marked maybeBlocked come first.
 */
class MaybeBlockedComparator(private val nodes: List<ProxyNode>) : Comparator<Int> {
  /**
   * false sorts before true, so indices of nodes whose maybeBlocked is false come first.
   */
  override fun compare(a: Int, b: Int) =
          getMarkers(nodes[a]).maybeBlocked.compareTo(getMarkers(nodes[b]).maybeBlocked)
}
