package com.example.vpnservice.domain

/**
 * Сервер Hysteria (QUIC-транспорт). Протокол идёт по **UDP**, поэтому TCP-ping для него
 * некорректен; задержка измеряется через [ProxyConnectionTester].
 */
data class HysteriaNode(
    override val name: String,
    override val host: String,
    override val port: Int,
    val auth: String,
    val sni: String?,
    val pinSha256: String?,
    val alpn: List<String>,
    val insecureRequested: Boolean,
    val obfs: String?,
    val obfsPassword: String?,
    val hopPorts: String?,
    val finalMaskJson: String?,
    val params: Map<String, String>,
) : ProxyNode
