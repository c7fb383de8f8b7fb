@file:JvmName("SubscriptionParserKt")

package com.example.vpnservice.domain

/**
 * Whether this node serves only as a notice, not a real server.
 *
 * A real host is either a domain or IPv4 address, which contains a `.`, or an IPv6 address,
 * which contains a `:`; a host with neither marks a notice entry.
 */
fun ProxyNode.isNotice(): Boolean = !host.contains('.') && !host.contains(':')
