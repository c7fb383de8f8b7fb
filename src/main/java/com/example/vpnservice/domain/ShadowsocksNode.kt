package com.example.vpnservice.domain

/**
 * A Shadowsocks server entry of a subscription.
 *
 * @param name Display name. */
data class ShadowsocksNode(
    override val name: String,
    override val host: String,
    override val port: Int,
    val method: String,
    val password: String,
    val plugin: String?,
    val pluginOpts: String?,
    val params: Map<String, String>
): ProxyNode
