/*
 * Renames any proxy node by copying it through its concrete type's data-class copy.
 */
@file:JvmName("ServerSourceKt")

package com.example.vpnservice.domain

/**
 * With no else branch, every ProxyNode subtype must appear here for this to compile.
 */
fun ProxyNode.withName(name: String): ProxyNode = when (this) {
    is VlessNode -> copy(name = name)
    is ShadowsocksNode -> copy(name = name)
    is HysteriaNode -> copy(name = name)
}
