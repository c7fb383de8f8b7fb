/*
 * Holds a module-internal function reference to tcpConnectLatencyMs.
 */
package com.example.vpnservice.domain

/**
 * A callable reference, so it can be passed as a value.
 */
internal val tcpProbe = ::tcpConnectLatencyMs
