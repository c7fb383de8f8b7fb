package com.example.vpnservice.domain

/** Результат загрузки списка серверов. */
data class LoadedServers(
    val nodes: List<ProxyNode>,
    val locked: Boolean = false,
    val lockedServerNames: List<String> = emptyList(),
    /** Сколько узлов из подписки не поддерживается. */
    val unsupportedCount: Int = 0,
    val fetchedAtMs: Long? = null,
)
