/*
 * Describes one VLESS server as a data class implementing ProxyNode, overriding its name, host and
 * port, with generated equality and copy.
 */
package com.example.vpnservice.domain

/**
 * Every setting except name, uuid, host, port and params is nullable, so callers must handle an
 * absent value.
 */
data class VlessNode(
    override val name: String,
    val uuid: String,
    override val host: String,
    override val port: Int,
    val encryption: String?,
    val security: String?,
    val transport: String?,
    val flow: String?,
    val sni: String?,
    val fingerprint: String?,
    val publicKey: String?,
    val shortId: String?,
    val serviceName: String?,
    val alpn: String?,
    val path: String?,
    val hostHeader: String?,
    val params: Map<String, String>
) : ProxyNode
