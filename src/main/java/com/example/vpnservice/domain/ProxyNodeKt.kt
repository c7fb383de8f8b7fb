@file:JvmName("ProxyNodeKt")

package com.example.vpnservice.domain

/** Узлы, работающие только по UDP (см. [HysteriaNode]). */
val ProxyNode.isUdpOnly: Boolean
    get() = this is HysteriaNode
