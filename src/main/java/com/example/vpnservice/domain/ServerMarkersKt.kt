@file:JvmName("ServerMarkersKt")

package com.example.vpnservice.domain

/** The node's name markers (parsed from [ProxyNode.name]). */
val ProxyNode.markers: ServerMarkers
    get() = ServerMarkers.parse(name).first
