package com.example.vpnservice.domain

/**
 * Абстракция измерения задержки через прокси-узел — для узлов, которые обычным TCP-ping
 * проверить нельзя.
 */
interface ProxyConnectionTester {
    /**
     * Измерить задержку узла (с таймаутом [timeoutMs]).
     *
     * @return замеренную задержку в миллисекундах, либо `null`, если измерение не удалось.
     */
    suspend fun measureProxyLatency(node: ProxyNode, timeoutMs: Long = ServerTestTimeouts.VPN_PROXY_MS): Long?
}
