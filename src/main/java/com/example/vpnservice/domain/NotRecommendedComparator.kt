package com.example.vpnservice.domain

/**
 * Orders node indices so that recommended nodes come first.
 */
class NotRecommendedComparator(private val nodes: List<ProxyNode>) : Comparator<Int> {
  /**
   * Negating recommended makes true map to false, which sorts first.
   */
  override fun compare(a: Int, b: Int) =
          (!getMarkers(nodes[a]).recommended).compareTo(!getMarkers(nodes[b]).recommended)
}
